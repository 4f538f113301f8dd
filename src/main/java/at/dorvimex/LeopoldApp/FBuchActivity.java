/*
 * Keeps four driving logbooks in text files inside the app's private folder, shows the chosen one
 * as a table, and lets the user add, edit and delete entries through a dialog, or export the book
 * as an HTML file sent with a share intent. Each TFBuch loads its file into a fixed array of
 * TFBuchLine slots, and a slot counts as occupied when its kmvon is above zero. AktFB points at
 * the book now in use, and AktFBLine is the scratch entry that carries values between the table,
 * the input dialog and the validation methods. Each accepted change is written back with
 * SaveToFile and then shown again by BuildUp. AppDataFolder has to be set before any TFBuch is
 * built, because construction reads the file at once.
 */
package at.dorvimex.LeopoldApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FBuchActivity extends Activity implements View.OnClickListener{

	/**
	 * One logbook entry: date, start and end odometer readings, plate, time of day, route and road
	 * or weather state. New entries start with the current date, zero km and empty texts.
	 */
	public class TFBuchLine
	{
		public Date Datum;
		/**
		 * A value above zero marks the slot as in use; every scan, save and table build tests this
		 * field.
		 */
		public int kmvon;
		public int kmbis;
		public String KZ;
		public String Zeit;
		public String Strecke;
		public String Zustand;

		public TFBuchLine()
		{
			this.Datum = new Date();
			this.kmvon = 0;
			this.kmbis = 0;
			this.KZ = "";
			this.Zeit = "";
			this.Strecke = "";
			this.Zustand = "";
		}
	}

	/**
	 * One logbook held as a fixed array of entries and tied to a file name relative to
	 * AppDataFolder. Used entries sit together from index 0, and the first slot with kmvon of zero
	 * or less ends them.
	 */
	public class TFBuch
	{
		public TFBuchLine[] Lines;
		public String filename = "";

		public TFBuch(String filePath)
		{
			filename = filePath;
			
			// MaxFBuchLines+1 slots, indexes 0 to 1000. Adds and reads stop before index 1000, so
			// that last slot stays free and the checks on i+1 and the end marker stay in bounds.
			Lines = new TFBuchLine[FBuchActivity.this.MaxFBuchLines+1];
			
			for (int i = 0; i<=FBuchActivity.this.MaxFBuchLines; i++)
			{
				Lines[i] = new TFBuchLine();
			}

			// Runs during construction, so AppDataFolder must already hold the folder path.
			ReadFromFile();
		}

		/**
		 * Only sets the first slot's kmvon to zero, which the append scans take as an empty book.
		 * Later slots keep their values.
		 */
		public void Clear()
		{
			this.Lines[0].kmvon = 0;
		}

		/**
		 * Rewrites the whole file from the used slots. If an IOException occurs the user sees an
		 * error box, while a NullPointerException is only logged.
		 */
		public void SaveToFile()
		{
            try {
            	File file1 = new File(FBuchActivity.this.AppDataFolder+filename);
                // createNewFile leaves an existing file alone, but opening the FileOutputStream
                // below truncates it, so the old content is replaced and not appended to.
                file1.createNewFile();
                FileOutputStream file2 = new FileOutputStream(file1);
                OutputStreamWriter out1 = new OutputStreamWriter(file2);
    			for(int i=0; i<=FBuchActivity.this.MaxFBuchLines; i++)
    			{
    				// Free slots are skipped, so the file holds only real entries, one per line.
    				if (Lines[i].kmvon > 0)
    				{
	    				// Line layout is dd.MM.yyyy;kmvon;kmbis;KZ;Zeit;Strecke;Zustand.
	    				// Semicolons inside the text fields become commas, so ReadFromFile can
	    				// split on ';' without shifting fields.
	    				out1.append(DateToStr(AktFB.Lines[i].Datum) + ";" 
	    						+ Integer.toString(AktFB.Lines[i].kmvon) + ";" 
	    						+ Integer.toString(AktFB.Lines[i].kmbis) + ";"
	    			            + AktFB.Lines[i].KZ.replace(";", ",") + ";"
	    						+ AktFB.Lines[i].Zeit.replace(";", ",") + ";"
	    						+ AktFB.Lines[i].Strecke.replace(";", ",") + ";"
	    						+ AktFB.Lines[i].Zustand.replace(";", ",") + "\n");
    				}
    			}
            
                out1.close();
    			file2.close();
            } 
            catch (IOException e) 
            {
            	Log.e("GlobalMethods", Log.getStackTraceString(e));
            	MessageBox("Fehler", "Das Protokoll konnte nicht gespeichert werden!");
            }
            catch  (NullPointerException e) 
            {
            	Log.e("GlobalMethods", Log.getStackTraceString(e));
            }
		}

		/**
		 * Parses the book's file into Lines and returns true only if the file exists and is read
		 * without an exception. In every other case the book is cleared.
		 */
		public Boolean ReadFromFile()
		{
			Boolean RetVal = false;
			String xtext;
			int i;
			int fieldpos;

			File file1 = new File(FBuchActivity.this.AppDataFolder+filename);

			if(file1.exists())
			{
				try 
				{
					InputStream inputStream = new BufferedInputStream(new FileInputStream(file1));
		            InputStreamReader isr = new InputStreamReader(inputStream);
		            BufferedReader reader = new BufferedReader(isr);
		            xtext = reader.readLine();
		
		            i = 0;
		            
		            while (xtext!= null)
		            {
		            	// Trimming removes stray whitespace and a trailing carriage return before
		            	// the fields are split.
		            	xtext=xtext.trim();
		            	
		            	// Lines past the 1000th are read but dropped, so the book never fills
		            	// index 1000.
		            	if (i < FBuchActivity.this.MaxFBuchLines)
		            	{
		            		// Fields: Datum;kmvon;kmbis;KZ;Zeit;Strecke;Zustand
		            		fieldpos = xtext.indexOf(";");

		            		// Fields are cut off one by one at each ';'. If a line has fewer
		            		// separators, the remaining fields keep their earlier values, and a
		            		// line with none leaves the slot unchanged.
		            		if (fieldpos >= 0)
		            		{
		            			// An unparsable date becomes the current date, as StrToDate falls
		            			// back to it.
		            			Lines[i].Datum = FBuchActivity.this.StrToDate(xtext.substring(0, fieldpos));
		            			xtext = xtext.substring(fieldpos+1);
		            			fieldpos = xtext.indexOf(";");

		            			if (fieldpos >= 0)
		            			{
		            				// A non-numeric value reads as 0 through StL, which leaves
		            				// this slot counting as free.
		            				Lines[i].kmvon = FBuchActivity.this.StL(xtext.substring(0, fieldpos));
		            				xtext = xtext.substring(fieldpos+1);
		            				fieldpos = xtext.indexOf(";");

		            				if (fieldpos >= 0)
		            				{
		            					Lines[i].kmbis = FBuchActivity.this.StL(xtext.substring(0, fieldpos));
		            					xtext = xtext.substring(fieldpos+1);
		            					fieldpos = xtext.indexOf(";");

		            					if (fieldpos >= 0)
		            					{
		            						Lines[i].KZ = xtext.substring(0, fieldpos);
		            						xtext = xtext.substring(fieldpos+1);
		            						fieldpos = xtext.indexOf(";");

		            						if (fieldpos >= 0)
		            						{
		            							Lines[i].Zeit = xtext.substring(0, fieldpos);
		            							xtext = xtext.substring(fieldpos+1);
		            							fieldpos = xtext.indexOf(";");

		            							if (fieldpos >= 0)
		            							{
		            								Lines[i].Strecke = xtext.substring(0, fieldpos);
		            								// Zustand takes everything after the sixth
		            								// separator, so it is the only field that can still
		            								// hold further separators.
		            								Lines[i].Zustand = xtext.substring(fieldpos+1);
		            							}
		            						}
		            					}
		            				}
		            			}
		            		}
		            	}

		            	xtext = reader.readLine();
		            	// The counter also advances for skipped overflow lines, so after the loop
		            	// i equals the number of lines in the file.
		            	i++;
		            }

		            // Marks the slot after the last read line as free. For a file of 3 lines,
		            // Lines[3].kmvon becomes 0 even if it held data before.
		            if (i <= FBuchActivity.this.MaxFBuchLines)
		            {
		            	Lines[i].kmvon = 0;
		            }

		            reader.close();
	    			inputStream.close();

	    			RetVal = true;
				} 
				catch (Exception e) 
				{
					Log.e("GlobalMethods", Log.getStackTraceString(e));
				}
			}

			// A missing file or a read error leaves the book marked empty instead of partly
			// filled.
			if (RetVal==false)
			{
				Clear();
			}

			return RetVal;
		}
	}

	/**
	 * Parses dd.MM.yyyy with a default, lenient SimpleDateFormat. On a ParseException, an empty
	 * string included, it returns the current date and time, so callers never see a failure.
	 */
	private Date StrToDate(String xstr)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		Date RetVal = new Date();
		
		try 
		{
			RetVal = formatter.parse(xstr);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}

		return RetVal;
	}

	/**
	 * Formats with the same dd.MM.yyyy pattern, so saved dates read back through StrToDate.
	 */
	private String DateToStr(Date xdate)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		return formatter.format(xdate);
	}

	/**
	 * Parses a decimal int and returns 0 on any failure: null, blanks, spaces, a thousands dot
	 * such as "12.050", or a value beyond the int range.
	 */
	public int StL(String xStr1)
	{
		int RetVal = 0;

		try
		{
			RetVal = Integer.parseInt(xStr1);
		}
		catch (Exception e)
		{
			;
		}

		return RetVal;
	}

	/**
	 * Entry capacity of each book. Adds refuse once the first free slot reaches this index, so at
	 * most 1000 entries are stored.
	 */
	public final int MaxFBuchLines = 1000;
	/**
	 * Both names are joined onto AppDataFolder.
	 */
	public final String FBChosenFile = "FBChosen.txt";
	public final String WarningSeenFile = "Warning.txt";

	public final int ID_InputDialog = 11000;

	/**
	 * The four books, each loaded once in onCreate from its own file and kept for the life of the
	 * activity.
	 */
	public TFBuch FBL;
	public TFBuch FBL171;
	public TFBuch FBL172;
	public TFBuch FBL173;
	/**
	 * The book in use. It stays null until ChooseFB assigns it, so handlers that touch AktFB.Lines
	 * must run only after that.
	 */
	public TFBuch AktFB;
	/**
	 * Scratch entry filled from a table row or reset for a new entry, edited by the dialog, and
	 * copied field by field into a slot only after validation passes.
	 */
	public TFBuchLine AktFBLine;
	/**
	 * Blocks a second input dialog while one, or its delete confirmation, is open. Every button
	 * and cancel path clears it again.
	 */
	public boolean IsInInputDialog = false;
	/**
	 * Ends with "/", so file names can be added directly.
	 */
	public String AppDataFolder;

	/**
	 * Out-of-range values are stored as -1, which ChooseFB treats as "ask the user".
	 */
	public void WriteFBChosen(int FBChosen)
	{
		if (FBChosen < -1 || FBChosen > 4){FBChosen =-1;}

		StringToFile(AppDataFolder+FBChosenFile, Integer.toString(FBChosen));
	}

	/**
	 * Returns -1 if the file is missing or an exception occurs. An empty file or a non-numeric
	 * first line reads as 0 through StL, which selects the first book.
	 */
	public int ReadFBChosen()
	{
		int RetVal = -1;
		int xFBNr;

		File file1 = new File(AppDataFolder+FBChosenFile);

		if(file1.exists())
		{
			try 
			{
				BufferedReader reader = new BufferedReader(new FileReader(file1));

				xFBNr = StL(reader.readLine());

				if (xFBNr < -1 || xFBNr > 4){xFBNr = -1;}

				RetVal = xFBNr;

				reader.close();
			} 
			catch (Exception e){;}
		}

		return RetVal;
	}

	/**
	 * Returns -1 when no file exists, otherwise the first line as parsed by StL; ExportFB shows
	 * the warning unless this is 1.
	 */
	public int ReadWarningSeen()
	{
		int RetVal = -1;

		File file1 = new File(AppDataFolder+WarningSeenFile);

		if(file1.exists())
		{
			try 
			{
				BufferedReader reader = new BufferedReader(new FileReader(file1));

				RetVal = StL(reader.readLine());

				reader.close();
			} 
			catch (Exception e){;}
		}

		return RetVal;
	}

	/**
	 * Stores 1 so the export warning is not shown again.
	 */
	public void WriteWarning()
	{
		StringToFile(AppDataFolder+WarningSeenFile, Integer.toString(1));
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the TFBuch constructors below, since each one reads its file from this
		// folder at once.
		AppDataFolder = getFilesDir() + "/" + "LeopoldApp" + "/";
		File Directory = new File(AppDataFolder);
		// mkdir creates a single level, which is enough because getFilesDir already exists.
		if(!Directory.exists()) { Directory.mkdir(); }

		setContentView(R.layout.activity_fbuch);

		// All four books are read now; switching books later only changes AktFB and does not
		// reload any file.
		FBL = new TFBuch("FBL.txt");
		FBL171 = new TFBuch("FBL171.txt");
		FBL172 = new TFBuch("FBL172.txt");
		FBL173 = new TFBuch("FBL173.txt");
		AktFB = null;
		AktFBLine = new TFBuchLine();

		final Button btn1 = (Button)findViewById(R.id.btn_chsfb);
		btn1.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				ChooseFB(-1);
			}
		});

		final Button btn2 = (Button)findViewById(R.id.btn_export);
		// Like the New button, stays disabled until BuildUp, because the export reads AktFB.Lines.
		btn2.setEnabled(false);
		btn2.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				ExportFB();
			}
		});

		final Button btn3 = (Button)findViewById(R.id.btn_new);
		btn3.setEnabled(false);
		btn3.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				int i;
				Boolean OK = true;

				// Starts from a blank entry dated today, so values from an earlier edit do not
				// leak into a new entry.
				AktFBLine.Datum = new Date();
				AktFBLine.kmvon = 0;
				AktFBLine.kmbis = 0;
				AktFBLine.KZ = "";
				AktFBLine.Zeit = "";
				AktFBLine.Strecke = "";
				AktFBLine.Zustand = "";
	        
				i = 0;

				// Finds the first free slot. Since slot 1000 is never filled, the scan ends there
				// at the latest.
				while (i <= MaxFBuchLines && AktFB.Lines[i].kmvon > 0)
				{
					i++;
				}

				if (i != 0)
				{
					// Only checked when the book is not empty. At i = 1000 the book is full and no
					// dialog opens.
					if (i >= MaxFBuchLines)
					{
						MessageBox("Fehler", "Maximale Anzahl von Logbucheintr\u00e4gen erreicht!");
						OK = false;
					}
					else
					{
						// Continues the odometer and plate from the last entry. For example, if it
						// ended at 12050 km, the new entry proposes 12050 as its start.
						AktFBLine.kmvon = AktFB.Lines[i-1].kmbis;  // Start-KM vorschlagen
						AktFBLine.KZ = AktFB.Lines[i-1].KZ;
					}
				}

				if (OK)
				{
					OpenInputDialog(-1);
				}
			}
		});



		// Restores the book chosen last time; if no valid choice is stored, the user is asked to
		// pick one, and until then AktFB stays null and the New and Export buttons stay disabled.
		ChooseFB(ReadFBChosen());

	}

	/**
	 * Selects a book by index 0 to 3, or shows a picker when given -1 or any out-of-range value.
	 * It then stores the choice and rebuilds the table.
	 */
	public void ChooseFB(int FBNr)
   	{
		String Fahrbucharten[] = {"L (Duale Ausbildung)", "L17, 1. Protokoll - 1000 km", "L17, 2. Protokoll - 1000 km", "L17, 3. Protokoll - 1000 km"};

    	// Indexes 4 and above have no label in Fahrbucharten, so they go to the picker instead.
    	if (FBNr < -1 || FBNr >= 4){FBNr = -1;}

    	if (FBNr == -1)
		{
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 	builder.setTitle("Protokoll w\u00e4hlen");
		 	// The picker's item position matches the label order and the switch. Dismissing the
		 	// picker without a choice leaves AktFB and the buttons unchanged.
		 	builder.setItems(Fahrbucharten, new DialogInterface.OnClickListener() {
		 	    public void onClick(DialogInterface dialog, int item) 
		 	    {
		 	    	Button btn1 = (Button)findViewById(R.id.btn_chsfb);
		 	    	btn1.setText(Fahrbucharten[item]);

        			switch (item)
        			{
        			case 0:
        				AktFB = FBL;
        				break;
        			case 1:
        				AktFB = FBL171;
        				break;
        			case 2:
        				AktFB = FBL172;
        				break;
        			case 3:
        				AktFB = FBL173;
        				break;
        			}

        			// Stored before BuildUp, so the next launch restores this book.
        			WriteFBChosen(item);


        			BuildUp();
		 	    }
		 	});
		 	
		 	builder.show();
       	}
		else
		{
			// Direct path used on startup: no dialog, but the same label, assignment, saving and
			// rebuild as a picker choice.
			Button btn1 = (Button)findViewById(R.id.btn_chsfb);
			btn1.setText(Fahrbucharten[FBNr]);

			switch (FBNr)
			{
				case 0:
					AktFB = FBL;
					break;
				case 1:
					AktFB = FBL171;
					break;
				case 2:
					AktFB = FBL172;
					break;
				case 3:
					AktFB = FBL173;
					break;
			}

			WriteFBChosen(FBNr);

			BuildUp();
		}
   	}

   	/**
   	 * Appends one row of eight text cells to the table. The tag becomes the id of the row and of
   	 * every cell, so onClick can map any tap back to a slot index.
   	 */
   	public void AddLineToRow(TableLayout Table, int tag, int fontcolor, int backcolor, String col1, String col2, String col3, String col4, String col5, String col6, String col7, String col8)
   	{
   		TableRow tr = new TableRow(this);
		TableRow.LayoutParams trf = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(trf);
		// Header and total rows pass -1, which onClick ignores; entry rows pass their slot index.
		tr.setId(tag);
		tr.setOnClickListener(this);
   		
   		TextView t1v = new TextView(this);
		t1v.setText(col1);
		t1v.setTextSize(10);
		t1v.setTextColor(fontcolor);
		t1v.setBackgroundColor(backcolor);
		t1v.setId(tag);
		t1v.setOnClickListener(this);
		// setWidth takes pixels, and setTextSize(10) is in scaled pixels, so column widths do not
		// follow font scaling.
		t1v.setWidth(150);
		tr.addView(t1v);

		TextView t2v = new TextView(this);
		t2v.setText(col2);
		t2v.setTextSize(10);
		t2v.setTextColor(fontcolor);
		t2v.setBackgroundColor(backcolor);
		t2v.setGravity(Gravity.RIGHT);
		t2v.setId(tag);
		t2v.setOnClickListener(this);
		t2v.setWidth(150);
		tr.addView(t2v);

		TextView t3v = new TextView(this);
		t3v.setText(col3);
		t3v.setTextSize(10);
		t3v.setTextColor(fontcolor);
		t3v.setBackgroundColor(backcolor);
		t3v.setGravity(Gravity.RIGHT);
		t3v.setId(tag);
		t3v.setOnClickListener(this);
		t3v.setWidth(150);
		tr.addView(t3v);

		TextView t4v = new TextView(this);
		t4v.setText(col4);
		t4v.setTextSize(10);
		t4v.setTextColor(fontcolor);
		t4v.setBackgroundColor(backcolor);
		t4v.setGravity(Gravity.RIGHT);
   		t4v.setId(tag);
		t4v.setWidth(120);
		t4v.setOnClickListener(this);
		tr.addView(t4v);

		TextView t5v = new TextView(this);
		t5v.setText(col5);
		t5v.setTextSize(10);
		t5v.setTextColor(fontcolor);
		t5v.setBackgroundColor(backcolor);
   		t5v.setGravity(Gravity.CENTER);
		t5v.setId(tag);
		t5v.setWidth(150);
		t5v.setOnClickListener(this);
		tr.addView(t5v);

		TextView t6v = new TextView(this);
		t6v.setText(col6);
		t6v.setTextSize(10);
		t6v.setTextColor(fontcolor);
		t6v.setBackgroundColor(backcolor);
		t6v.setId(tag);
		t6v.setWidth(120);
		t6v.setOnClickListener(this);
		tr.addView(t6v);

		TextView t7v = new TextView(this);
		t7v.setText(col7);
		t7v.setTextSize(10);
		t7v.setTextColor(fontcolor);
		t7v.setBackgroundColor(backcolor);
		t7v.setId(tag);
		t7v.setWidth(500);
		t7v.setOnClickListener(this);
		tr.addView(t7v);

		TextView t8v = new TextView(this);
		t8v.setText(col8);
		t8v.setTextSize(10);
		t8v.setTextColor(fontcolor);
		t8v.setBackgroundColor(backcolor);
		t8v.setId(tag);
		t8v.setWidth(200);
		t8v.setOnClickListener(this);
		tr.addView(t8v);

		Table.addView(tr);
   	}


	/**
	 * Redraws the table from AktFB: a header, one row per used slot with its driven km, and a
	 * total row. Callers must have set AktFB first.
	 */
	public void BuildUp()
	{
		int i;
		int kmsum = 0;

		// Called only after a book is chosen, which is why the New and Export buttons can be
		// enabled here.
		findViewById(R.id.btn_new).setEnabled(true);
		findViewById(R.id.btn_export).setEnabled(true);

		TableLayout t1 = (TableLayout)findViewById(R.id.tableLayout1);
		// Removing all views first keeps repeated rebuilds from piling up rows.
		t1.removeAllViews();

		AddLineToRow(t1, -1, Color.BLACK, Color.GREEN, "Datum", "km von", "km bis", "km", "Kennzeichen", "Tageszeit", "Fahrtstrecke / -ziel", "Stra\u00dfenzustand / Witterung");

   		for (i=0; i<=MaxFBuchLines; i++)
   		{
   			// Scans all slots rather than stopping at the first free one, and shows every slot
   			// with kmvon above zero.
   			if (AktFB.Lines[i].kmvon > 0)
   			{
   				// Background alternates by slot index: odd indexes are black, even ones dark gray.
   				AddLineToRow(t1, i, Color.WHITE, (i%2)==1?Color.BLACK:Color.DKGRAY,
   						DateToStr(AktFB.Lines[i].Datum),
   						KMToStr(AktFB.Lines[i].kmvon), 
   						KMToStr(AktFB.Lines[i].kmbis),
   						KMToStr(AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon),
   						AktFB.Lines[i].KZ, 
						AktFB.Lines[i].Zeit, 
						AktFB.Lines[i].Strecke, 
						AktFB.Lines[i].Zustand);

   	   			kmsum = kmsum + (AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon);
   			}
   		}
   		
   		// The total row shows only when the sum is positive. For example, rows 12000→12050 and
   		// 12050→12130 add 50 + 80, giving "130".
   		if (kmsum>0)
   		{
			AddLineToRow(t1, -1, Color.BLACK, Color.GREEN, 
					"", 
					"", 
					"",
					KMToStr(kmsum),
					"", 
					"",
					"",
					"");
   		}
	}

	/**
	 * Shows the entry dialog prefilled from AktFBLine. RowNr -1 means add, and any other value is
	 * the slot being edited, which also offers delete.
	 */
	public void OpenInputDialog(final int RowNr)
	{
		// A second call while a dialog is up does nothing, which blocks double taps on rows or on
		// New.
		if (IsInInputDialog == false)
        {
			IsInInputDialog = true;

        	final View addView = View.inflate(this, R.layout.activity_fbuch_dlg, null);
        	EditText CurrentControl;

        	CurrentControl = (EditText)addView.findViewById(R.id.et_Datum);
        	CurrentControl.setText(DateToStr(AktFBLine.Datum));

        	// Zero km are shown as empty fields instead of "0".
        	if (AktFBLine.kmvon > 0)
        	{
        		CurrentControl = (EditText)addView.findViewById(R.id.et_kmvon);
        		CurrentControl.setText(Integer.toString(AktFBLine.kmvon));
        	}
        	else
        	{
        		CurrentControl = (EditText)addView.findViewById(R.id.et_kmvon);
        		CurrentControl.setText("");
        	}

        	if (AktFBLine.kmbis > 0)
        	{
        		CurrentControl = (EditText)addView.findViewById(R.id.et_kmbis);
        		CurrentControl.setText(Integer.toString(AktFBLine.kmbis));
        	}
        	else
        	{
        		CurrentControl = (EditText)addView.findViewById(R.id.et_kmbis);
        		CurrentControl.setText("");
        	}

        	CurrentControl = (EditText)addView.findViewById(R.id.et_KZ);
        	CurrentControl.setText(AktFBLine.KZ);

			CurrentControl = (EditText)addView.findViewById(R.id.et_Zeit);
			CurrentControl.setText(AktFBLine.Zeit);

			CurrentControl = (EditText)addView.findViewById(R.id.et_Strecke);
			CurrentControl.setText(AktFBLine.Strecke);

			CurrentControl = (EditText)addView.findViewById(R.id.et_Zustand);
			CurrentControl.setText(AktFBLine.Zustand);

        	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

        	// The add and edit dialogs share the layout and the Abbrechen handling; only edit gets
        	// the delete button.
        	if (RowNr == -1)
        	{
        		dlgBuilder.setTitle("Eintrag hinzuf\u00fcgen");
        		dlgBuilder.setView(addView);
        		dlgBuilder.setPositiveButton("Hinzuf\u00fcgen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Dialog aDialog = (Dialog) dialog;
							EditText a;

							a = (EditText)aDialog.findViewById(R.id.et_Datum);
							// Unreadable input does not fail here: a bad date becomes today and
							// bad km become 0, which CheckDialogInput then rejects.
							AktFBLine.Datum = StrToDate(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_kmvon);
							AktFBLine.kmvon = StL(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_kmbis);
							AktFBLine.kmbis = StL(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_KZ);
							// Plates are stored in upper case, so the same-plate checks, which
							// compare case by case, match entries typed in either case.
							AktFBLine.KZ = a.getText().toString().toUpperCase(Locale.getDefault());
							a = (EditText)aDialog.findViewById(R.id.et_Zeit);
							AktFBLine.Zeit = a.getText().toString();
							a = (EditText)aDialog.findViewById(R.id.et_Strecke);
							AktFBLine.Strecke = a.getText().toString();
							a = (EditText)aDialog.findViewById(R.id.et_Zustand);
							AktFBLine.Zustand = a.getText().toString();

							// The flag is cleared after validation returns; any error box is
							// answered later, so its reopen call finds the flag free.
							AfterDialogAdd();

							IsInInputDialog = false;
						}
        		});
        	}
        	else
        	{
        		dlgBuilder.setTitle("Eintrag \u00e4ndern");
        		dlgBuilder.setView(addView);
        		dlgBuilder.setPositiveButton("\u00e4ndern", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Dialog aDialog = (Dialog) dialog;
							EditText a;

							a = (EditText)aDialog.findViewById(R.id.et_Datum);
							AktFBLine.Datum = StrToDate(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_kmvon);
							AktFBLine.kmvon = StL(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_kmbis);
							AktFBLine.kmbis = StL(a.getText().toString());
							a = (EditText)aDialog.findViewById(R.id.et_KZ);
							AktFBLine.KZ = a.getText().toString().toUpperCase(Locale.getDefault());
							a = (EditText)aDialog.findViewById(R.id.et_Zeit);
							AktFBLine.Zeit = a.getText().toString();
							a = (EditText)aDialog.findViewById(R.id.et_Strecke);
							AktFBLine.Strecke = a.getText().toString();
							a = (EditText)aDialog.findViewById(R.id.et_Zustand);
							AktFBLine.Zustand = a.getText().toString();

							// RowNr is captured by the listener, so a failed check reopens the
							// dialog for the same slot.
							AfterDialogChg(RowNr);

							IsInInputDialog = false;
						}
        		});

        		// Delete asks for confirmation first, and the flag stays set until that second
        		// dialog is answered or cancelled.
        		dlgBuilder.setNeutralButton("L\u00f6schen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Dialog aDialog = (Dialog) dialog;
							EditText a;
 
							a = (EditText)aDialog.findViewById(R.id.et_Datum);
							// Only the date field is read back, and only to name the entry in the
							// confirmation text; the other edits are discarded.
							AktFBLine.Datum = StrToDate(a.getText().toString());

				     	 	AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
				     	 	builder.setTitle("L\u00f6schen best\u00e4tigen");
				     	 	builder.setMessage("Sie wollen den Eintrag vom "+ DateToStr(AktFBLine.Datum) + " l\u00f6schen. Sind Sie sicher?");
				     	 	builder.setPositiveButton("L\u00f6schen", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) 
				                {
				                	// Deletion acts on RowNr, not on AktFBLine.
				                	AfterDialogDel(RowNr);

				                	IsInInputDialog = false;
				                }
				            });
				     	 	builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) 
				                {
				                	dialog.dismiss();

				                	IsInInputDialog = false;
				                }
				            });
				     	 	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				     	 		public void onCancel(DialogInterface dialog) {
				     	 			IsInInputDialog = false;
				     	 		}
				     	 	});

				     	 	AlertDialog alertDialog = builder.create();

				     	 	alertDialog.show();
						}
        		});
        	}

    		// cancel triggers the OnCancelListener below as well, so the flag is cleared twice,
    		// which does no harm.
    		dlgBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();

						IsInInputDialog = false;
					}
    		});

    		// Covers the back key and taps outside the dialog, which bypass the buttons.
    		dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
    			public void onCancel(DialogInterface dialog) {
    				IsInInputDialog = false;
    			}
    		});

       		dlgBuilder.show();	
        }                	
	}

	/**
	 * Checks the entry on its own and returns the first failing message in this order: date, start
	 * km, end km, and km order. It returns an empty string when all pass.
	 */
	public String CheckDialogInput()
	{
		String Checkstring = "";
		
		// The cutoff is parsed from the literal on each call, and dates before it are refused.
		if (AktFBLine.Datum.before(StrToDate("01.01.2014")))
		{
			Checkstring = "Bitte geben Sie ein g\u00fcltiges Datum an.";
		}
		else
		if (AktFBLine.kmvon <= 0)
		{
			Checkstring = "Der 'km-Stand von' muss gr\u00f6\u00dfer als 0 sein.";
		}
		else
		if (AktFBLine.kmbis <= 0)
		{
			Checkstring = "Der 'km-Stand bis' muss gr\u00f6\u00dfer als 0 sein.";
		}
		else
		if (AktFBLine.kmvon >= AktFBLine.kmbis)
		{
			// Equal readings fail too. Start 12050 and end 12050 gives a message showing both as
			// "12.050".
			Checkstring = "Der 'km-Stand bis' ("+ KMToStr(AktFBLine.kmbis) +") muss gr\u00f6\u00dfer sein, als 'km-Stand"
			+ " von' ("+ KMToStr(AktFBLine.kmvon) +").";
		}
		
		return Checkstring;
	}
	
	/**
	 * Validates AktFBLine as a new entry, stores it in the first free slot, saves and rebuilds. On
	 * a rule failure it shows the message and reopens the add dialog with the values as entered.
	 */
	public void AfterDialogAdd()
	{
		int i = 0;
		String Checkstring = CheckDialogInput();
		Boolean OK = true;

		if (Checkstring.equals(""))
		{
			i = 0;

			// Same free-slot scan as the New button. An empty book gives i = 0 and skips all
			// ordering checks.
			while (i <= MaxFBuchLines && AktFB.Lines[i].kmvon > 0)
			{
				i++;
			}

			if (i != 0)
			{
				// When the book is full the user sees a plain error box and the dialog is not
				// reopened.
				if (i >= MaxFBuchLines)
				{
					MessageBox("Fehler", "Maximale Anzahl von Logbucheintr\u00e4gen erreicht!");
					OK = false;
				}
				else
					if (AktFBLine.Datum.before(AktFB.Lines[i-1].Datum))
					{
						// The date may equal the previous entry's date but not come before it.
						Checkstring = "Das Datum ("+ DateToStr(AktFBLine.Datum) +") muss nach dem vorigen Eintrag sein ("
						+ DateToStr(AktFB.Lines[i-1].Datum) +")!";
					}
					else
					{
						//Mit dem vorigen gleichen Kennzeichen -> km von Vergleichen
						int vkzi = i-1;

						// Walks back to the latest entry with the same plate. For example, with A
						// 12000→12050 and then B 500→600, a new A starting at 12040 finds slot 0
						// and fails, because 12040 < 12050.
						while (vkzi >= 0 && AktFB.Lines[vkzi].KZ.equals(AktFBLine.KZ) == false)
						{
							vkzi--;
						}

						// With no earlier entry for this plate, any start reading is accepted.
						if (vkzi >= 0 && AktFBLine.kmvon < AktFB.Lines[vkzi].kmbis)
						{
							Checkstring = "Der 'km-Stand von' (" + KMToStr(AktFBLine.kmvon) + ") muss nach dem vorigen"
							+ " Eintrag sein (" + KMToStr(AktFB.Lines[vkzi].kmbis) + ")!";
						}
					}
			}
		}

		// Both conditions are needed: a full book has OK false even though Checkstring is empty.
		if (OK == true && Checkstring.equals(""))
		{
			AktFB.Lines[i].Datum = AktFBLine.Datum;
			AktFB.Lines[i].kmvon = AktFBLine.kmvon;
			AktFB.Lines[i].kmbis = AktFBLine.kmbis;
			AktFB.Lines[i].KZ = AktFBLine.KZ;
			AktFB.Lines[i].Zeit = AktFBLine.Zeit;
			AktFB.Lines[i].Strecke = AktFBLine.Strecke;
			AktFB.Lines[i].Zustand = AktFBLine.Zustand;

			AktFB.SaveToFile();

			BuildUp();
		}
		else
		if (OK == true)
		{
			// The dialog reopens with AktFBLine, which already holds the rejected input, so the
			// user corrects it instead of typing it again.
			AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
     	 	builder.setTitle("Fehler");
     	 	builder.setMessage(Checkstring);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.dismiss();
                	
                	OpenInputDialog(-1);
                }
            });

     	 	AlertDialog alertDialog = builder.create();

     	 	alertDialog.show();
		}
	}

	/**
	 * Validates an edited entry against its neighbours and writes it back to slot RowNr. On
	 * failure it reopens the edit dialog for that slot.
	 */
	public void AfterDialogChg(final int RowNr)
	{
		String Checkstring = CheckDialogInput();

		if (Checkstring.equals(""))
		{
			// Only the slot just before is compared for the date; the first slot has no
			// predecessor.
			if (RowNr > 0 && AktFBLine.Datum.before(AktFB.Lines[RowNr-1].Datum))
			{
				Checkstring = "Das Datum ("+ DateToStr(AktFBLine.Datum) +") muss nach dem vorigen Eintrag sein ("
				+ DateToStr(AktFB.Lines[RowNr-1].Datum) +")!";
			}
			else
			{
				// Same backward plate search as in AfterDialogAdd, starting just before the edited
				// slot.
				int vkzi = RowNr-1;

				while (vkzi >= 0 && AktFB.Lines[vkzi].KZ.equals(AktFBLine.KZ) == false)
				{
					vkzi--;
				}

				if (vkzi >= 0 && AktFBLine.kmvon < AktFB.Lines[vkzi].kmbis)
				{
					Checkstring = "Der 'km-Stand von' (" + KMToStr(AktFBLine.kmvon) + ") muss nach dem vorigen"
					+ " Eintrag sein (" + KMToStr(AktFB.Lines[vkzi].kmbis) + ")!";
				}
			}

			// The checks against the next entry run even when a previous check failed, so a later
			// message can replace an earlier one.
			if (RowNr < MaxFBuchLines && AktFB.Lines[RowNr+1].kmvon > 0)
			{
				// A date equal to the next entry's date is allowed; only a later one is refused.
				if (AktFB.Lines[RowNr+1].Datum.before(AktFBLine.Datum))
				{
					Checkstring = "Das Datum ("+ DateToStr(AktFBLine.Datum) +") muss vor dem n\u00e4chsten Eintrag sein ("
					+ DateToStr(AktFB.Lines[RowNr+1].Datum) +")!";
				}
				else
				{
					// Searches forward for the next entry with the same plate. Free slots are
					// tested as well, and the kmvon > 0 test below rules them out.
					int vkzi = RowNr+1;

					while (vkzi <= MaxFBuchLines && AktFB.Lines[vkzi].KZ.equals(AktFBLine.KZ) == false)
					{
						vkzi++;
					}

					// The edited end reading may not go beyond the next same-plate start. For
					// example, 12060 against a next start of 12050 fails.
					if (vkzi <= MaxFBuchLines && AktFB.Lines[vkzi].kmvon > 0 && AktFBLine.kmbis > AktFB.Lines[vkzi].kmvon)
					{
						Checkstring = "Der 'km-Stand bis' (" + KMToStr(AktFBLine.kmbis) + ") muss vor dem n\u00e4chsten"
						+ " Eintrag sein (" + KMToStr(AktFB.Lines[vkzi].kmvon) + ")!";
					}
				}
			}
		}

		// Fields are copied into the existing slot, so the entry's position in the book never
		// changes.
		if (Checkstring.equals(""))
		{
			AktFB.Lines[RowNr].Datum = AktFBLine.Datum;
			AktFB.Lines[RowNr].kmvon = AktFBLine.kmvon;
			AktFB.Lines[RowNr].kmbis = AktFBLine.kmbis;
			AktFB.Lines[RowNr].KZ = AktFBLine.KZ;
			AktFB.Lines[RowNr].Zeit = AktFBLine.Zeit;
			AktFB.Lines[RowNr].Strecke = AktFBLine.Strecke;
			AktFB.Lines[RowNr].Zustand = AktFBLine.Zustand;

			AktFB.SaveToFile();

			BuildUp();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
     	 	builder.setTitle("Fehler");
     	 	builder.setMessage(Checkstring);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.dismiss();

                	OpenInputDialog(RowNr);
                }
            });

     	 	AlertDialog alertDialog = builder.create();

     	 	alertDialog.show();
		}
	}

	/**
	 * Removes slot RowNr by moving every later used entry down one place, then saves and rebuilds.
	 */
	public void AfterDialogDel(int RowNr)
	{
		int i;

		i=RowNr;

		// For example, with entries at 0 to 3, deleting 1 copies 2 to 1 and 3 to 2, then frees
		// slot 3. The move stops at the first free slot, so used entries stay together.
		while (i+1 <= MaxFBuchLines && AktFB.Lines[i+1].kmvon > 0)
		{
			AktFB.Lines[i].Datum = AktFB.Lines[i+1].Datum;
			AktFB.Lines[i].kmvon = AktFB.Lines[i+1].kmvon;
			AktFB.Lines[i].kmbis = AktFB.Lines[i+1].kmbis;
			AktFB.Lines[i].KZ = AktFB.Lines[i+1].KZ;
			AktFB.Lines[i].Zeit = AktFB.Lines[i+1].Zeit;
			AktFB.Lines[i].Strecke = AktFB.Lines[i+1].Strecke;
			AktFB.Lines[i].Zustand = AktFB.Lines[i+1].Zustand;
			i++;  //Verschieben...
		}

		// Frees the last moved-from slot. When RowNr is the last entry, that is RowNr itself.
		AktFB.Lines[i].kmvon = 0;

		AktFB.SaveToFile();

		BuildUp();
	}


	/**
	 * Shows a message box with no title.
	 */
	public void onListClick (View v)
	{
		MessageBox("OnClick");
	} 
	
    /**
     * Writes xText as the whole content of the file at the absolute path given. It returns true on
     * success and false after logging an IOException or NullPointerException.
     */
    public boolean StringToFile (String filename, String xText)
    {
    	try 
    	{
            File file1 = new File(filename);
            // The file is truncated when the output stream opens, so the old content does not
            // remain.
            file1.createNewFile();

            FileOutputStream file2 = new FileOutputStream(file1);
            OutputStreamWriter out1 = new OutputStreamWriter(file2);

            out1.append(xText);
            
    		out1.close();
    		file2.close();
    		
    		return true;
        } 
        catch (IOException e) 
        {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
        catch  (NullPointerException e) 
        {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * Requests any missing storage permissions, then either shows the one-time warning or exports
     * at once.
     */
    public void ExportFB()
    {
        final int MY_PERMISSIONS_REQUEST_STORAGE= 0;

        int permissionCheckRead = ContextCompat.checkSelfPermission(FBuchActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int permissionCheckWrite = ContextCompat.checkSelfPermission(FBuchActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listnopermissiongranted = new ArrayList<>();

        if (permissionCheckRead != PackageManager.PERMISSION_GRANTED)
        {
            listnopermissiongranted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
        {
            listnopermissiongranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Missing permissions are requested in a single call with request code 0, and the method
        // then goes on to the warning step right away.
        if (listnopermissiongranted.isEmpty() == false)
        {
            ActivityCompat.requestPermissions(FBuchActivity.this,
                    listnopermissiongranted.toArray(new String[listnopermissiongranted.size()]),
                    MY_PERMISSIONS_REQUEST_STORAGE);
        }


		// The export runs only from the warning's OK button. Dismissing the warning in another way
		// exports nothing and leaves it to show again next time.
		if (ReadWarningSeen() != 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
	     	 	builder.setTitle("Wichtiger Hinweis!");
	     	 	builder.setMessage("Das Fahrtenbuch kann nur in ausgedruckter und unterschriebener Form in der Fahrschule abgegeben werden. Bitte Mailen sie den Export NICHT an die Fahrschule!");
	     	 	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	WriteWarning();
	                	ExportFBExec();
	                }
	            });

	     	 	AlertDialog alertDialog = builder.create();

	     	 	alertDialog.show();
		}
		else
		{
			ExportFBExec();
		}
	}
	
	/**
	 * Builds an HTML protocol of AktFB, writes it to a new file in the public Downloads folder,
	 * and offers it through a share chooser as text/html.
	 */
	public void ExportFBExec()
	{
		int i;
		int CurrentKM;

		String FBText;

		FBText="<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";
		// The book's name is taken from the chooser button's label, which ChooseFB sets.
		FBText+="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>Fahrtenprotokoll " + ((Button)findViewById(R.id.btn_chsfb)).getText() + "</title></head>";
		FBText+="<body><p align=\"center\" style=\"font-family:Arial; font-size:12; font-weight:bold\"> Fahrtenprotokoll </p><p align=\"center\" style=\"font-family:Arial;" +
                " font-size:12;\">gem&auml;&szlig; &sect; 19 Abs. 8 FSG </p><table width=\"100%\" style=\"border:1px solid black;border-collapse:collapse;\" cellpadding=\"0\">";
		FBText+="<tr><th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Datum</th>";
		FBText+="<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Gefahrene<br>KM</th>";
		FBText+="<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Kilometerstand</th>";
		FBText+="<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">KFZ-Kenn-<br>zeichen</th>";
		FBText+="<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Tages-<br>zeit</th>";
		FBText+="<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Fahrtstrecke/ -ziel</th>";
		FBText+="<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Stra&szlig;enzustand,<br>Witterung</th>";
		FBText+="<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Unterschrift des</th></tr>";
		FBText+="<tr><td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">von</td>";
		FBText+="<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">bis</td>";
		FBText+="<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Begleiters</td>";
		FBText+="<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Bewerbers</td></tr>";
		
		i=0;
		CurrentKM=0;
		
		// Scans every slot like BuildUp, so the export shows exactly the rows in the table.
		while (i<=MaxFBuchLines)
		{
			if (AktFB.Lines[i].kmvon > 0)
			{
				// Running total of driven km for the final row; 12000→12050 adds 50.
				CurrentKM+=AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon;

				FBText+="<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">" + DateToStr(AktFB.Lines[i].Datum) + "</td>";
				FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">" +
				KMToStr(AktFB.Lines[i].kmbis - AktFB.Lines[i].kmvon) + "</div></td>";
				FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">" +
				KMToStr(AktFB.Lines[i].kmvon) + "</div></td>";
				FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">" +
				KMToStr(AktFB.Lines[i].kmbis) + "</div></td>";
				// User-typed texts are HTML-escaped so characters such as '<' or '&' do not break
				// the markup.
				FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">" + TextUtils.htmlEncode(AktFB.Lines[i].KZ) + "</td>";
				FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">" + TextUtils.htmlEncode(AktFB.Lines[i].Zeit) + "</td>";
				FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">" + TextUtils.htmlEncode(AktFB.Lines[i].Strecke) + "</td>";
				FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">" + TextUtils.htmlEncode(AktFB.Lines[i].Zustand) + "</td>";
				// Two empty cells are left for the companion's and the learner's signatures on the
				// printout.
				FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
				FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";

				FBText+="</tr>";				
			}

			i++;
		}

		// The totals row fills all ten columns; only the driven-km column has a value.
		FBText+="<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">" +
		KMToStr(CurrentKM) + "</div></td>";
		FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		FBText+="<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";

		FBText+="</tr></table></body></html>";
			 
		// The public Downloads folder, so the file stays reachable outside the app.
		File myDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File myFile = new File(myDir, "FProto.htm");

		i=0;

		// Never overwrites an earlier export: FProto.htm, then FProto1.htm, FProto2.htm and so on,
		// up to the first free name.
		while (myFile.exists())
		{
			i++;
			myFile = new File(myDir, "FProto" + i +".htm");
		}

        try
        {
          	myDir.mkdirs();
            myFile.createNewFile();

            FileOutputStream out = new FileOutputStream(myFile);
            OutputStreamWriter send = new OutputStreamWriter(out);

            send.append(FBText);
			
    		send.close();
            out.close();
			
			// The authority must match the FileProvider declared for the app, or getUriForFile
			// throws.
			Uri attachment = FileProvider.getUriForFile(this, "at.dorvimex.LeopoldApp.fileprovider", myFile);
			
			Intent emailIntent = new Intent();

          	// Lets the receiving app read the content URI without its own storage permission.
          	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          	emailIntent.setAction(Intent.ACTION_SEND);

        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fahrtenprotokoll " + ((Button)findViewById(R.id.btn_chsfb)).getText());
        	emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        	emailIntent.setType("text/html");

        	// createChooser makes the user pick the target app each time.
        	startActivity(Intent.createChooser(emailIntent, "Exportieren nach"));

		} 
		catch (IOException e) 
		{
			Log.e("GlobalMethods", Log.getStackTraceString(e));
			MessageBox("Fehler", "Der Export ist fehlgeschlagen!");
        }
        catch  (NullPointerException e) 
        {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
	}

	/**
	 * Inserts one dot before the last three digits: 12050 gives "12.050", 950 stays "950", and
	 * 1234567 gives "1234.567", since only one dot is added.
	 */
	public String KMToStr(int km)
	{
		String RetVal = Integer.toString(km);
		int len = RetVal.length();
		if (len>3)
		{
			RetVal = RetVal.substring(0, len-3) + "." + RetVal.substring(len-3, len);
		}

		return RetVal;
    }

    /**
     * Shows a message box with no title, through the shared helper.
     */
    public void MessageBox(String text)
    {
    	showMessageBox(null, text);
    }
    
    public void MessageBox(String title, String text)
    {
    	showMessageBox(title, text);
    }
    
    /**
     * Shows a dialog whose OK button only closes it. A null title leaves the title bar out.
     */
    private void showMessageBox(String title, String text)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(FBuchActivity.this);
    	
    	if (title!=null)
    	{
    		builder.setTitle(title);
    	}

     	builder.setMessage(text);

     	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            }
        });

     	AlertDialog alertDialog = builder.create();
     	  
     	alertDialog.show();
    }

	/**
	 * Handles taps on table rows and cells, whose ids are slot indexes from AddLineToRow. It loads
	 * the slot into AktFBLine and opens the edit dialog.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();

		// Header and total rows carry id -1 and are ignored, as is any view id outside 0 to 1000.
		if (i>=0 && i<=MaxFBuchLines )
		{
			AktFBLine.Datum = AktFB.Lines[i].Datum;
			AktFBLine.kmvon = AktFB.Lines[i].kmvon;
			AktFBLine.kmbis = AktFB.Lines[i].kmbis;
			AktFBLine.KZ = AktFB.Lines[i].KZ;
			AktFBLine.Zeit = AktFB.Lines[i].Zeit;
			AktFBLine.Strecke = AktFB.Lines[i].Strecke;
			AktFBLine.Zustand = AktFB.Lines[i].Zustand;

			OpenInputDialog(i);
		}
	}
}
