/*
 * Robolectric tests drive FBuchActivity only through its buttons and dialogs: choosing a book,
 * adding, editing and deleting trips, checking input, and exporting. The helpers read the most
 * recently shown AlertDialog and run the main looper after each click, so dialog changes and table
 * rebuilds are done before a test asserts. Files written under the activity's data folder stay in
 * place for the rest of a test, so a second start() sees the saved book and trips.
 */
package at.dorvimex.LeopoldApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FBuchActivityTest {

	/**
	 * The order matches both fill's values and the dialog's fields: date, km from, km to, plate,
	 * time, route, condition. Passing more than seven values would index past the array.
	 */
	private static final int[] FIELDS = {R.id.et_Datum, R.id.et_kmvon, R.id.et_kmbis, R.id.et_KZ, R.id.et_Zeit, R.id.et_Strecke, R.id.et_Zustand};

	private FBuchActivity start() {
		// setup() runs the activity through its start-up lifecycle, so a book chooser shown at
		// start is already open when this returns.
		return Robolectric.buildActivity(FBuchActivity.class).setup().get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so work posted by a click is done before the
		// next step reads a dialog or the table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Always the newest dialog, so after a dialog opens another one, the helpers below act on
		// the new one.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static void press(int button) {
		// A dialog without the requested button makes getButton return null, and this click then
		// fails.
		dialog().getButton(button).performClick();
		idle();
	}

	private static String field(int id) {
		// Works because the input dialog holds the trip's EditTexts in its own view.
		return ((EditText) dialog().findViewById(id)).getText().toString();
	}

	/** Fills the open input dialog; null leaves a field as the dialog offered it. */
	private static void fill(String... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				((EditText) dialog().findViewById(FIELDS[i])).setText(values[i]);
			}
		}
	}

	private static void click(FBuchActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Starts the app with no saved choice and picks book item. */
	private FBuchActivity startWithBook(int item) {
		FBuchActivity a = start();
		// Item indexes follow the chooser's list; index 0 is "L (Duale Ausbildung)", as
		// chooseBookSavesChoiceAndBuildsTable checks.
		shadowOf(dialog()).clickOnItem(item);
		idle();
		return a;
	}

	private static void add(FBuchActivity a, String... values) {
		click(a, R.id.btn_new);
		fill(values);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private static TableLayout table(FBuchActivity a) {
		return (TableLayout) a.findViewById(R.id.tableLayout1);
	}

	private static String cell(FBuchActivity a, int row, int col) {
		// Row 0 is the header row. The tests use columns 0 date, 2 km to, 3 distance, 4 plate, 5
		// time, 6 route and 7 condition. The last row holds the summed distance in column 3.
		return ((TextView) ((TableRow) table(a).getChildAt(row)).getChildAt(col)).getText().toString();
	}

	private static void tapRow(FBuchActivity a, int row) {
		((TableRow) table(a).getChildAt(row)).getChildAt(6).performClick();
		idle();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A book with two trips of W-1: 10.01.2024 100-200 and 12.01.2024 200-350. */
	private FBuchActivity twoTrips() {
		FBuchActivity a = startWithBook(0);
		add(a, "10.01.2024", "100", "200", "w-1", "Tag", "Wien", "trocken");
		// The nulls keep the km from (200) and plate (W-1) that the dialog fills in from the
		// previous trip.
		add(a, "12.01.2024", null, "350", null, "Nacht", "Linz", "nass");
		return a;
	}

	@Test
	public void startAsksForBookAndRestartShowsSavedBook() throws Exception {
		FBuchActivity a = start();
		assertTrue(new File(a.getFilesDir(), "LeopoldApp").isDirectory());
		assertEquals("Protokoll w\u00e4hlen", title());
		assertFalse(a.findViewById(R.id.btn_new).isEnabled());
		// Cancelling the chooser leaves no book chosen, so export stays disabled.
		dialog().cancel();
		idle();
		assertFalse(a.findViewById(R.id.btn_export).isEnabled());

		click(a, R.id.btn_chsfb);
		shadowOf(dialog()).clickOnItem(2);
		idle();
		add(a, "10.01.2024", "100", "200", "W-1", "", "", "");

		// Clears the recorded dialog, so the null check below proves that b opened no chooser,
		// rather than finding a's dialog.
		ShadowAlertDialog.reset();
		FBuchActivity b = start();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("L17, 2. Protokoll - 1000 km", ((Button) b.findViewById(R.id.btn_chsfb)).getText().toString());
		assertTrue(b.findViewById(R.id.btn_new).isEnabled());
		assertTrue(b.findViewById(R.id.btn_export).isEnabled());
		assertEquals("10.01.2024", cell(b, 1, 0));
	}

	@Test
	public void chooseBookSavesChoiceAndBuildsTable() throws Exception {
		FBuchActivity a = twoTrips();
		click(a, R.id.btn_chsfb);
		assertEquals(Arrays.asList("L (Duale Ausbildung)", "L17, 1. Protokoll - 1000 km", "L17, 2. Protokoll - 1000 km", "L17, 3. Protokoll - 1000 km"),
				Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("L17, 1. Protokoll - 1000 km", ((Button) a.findViewById(R.id.btn_chsfb)).getText().toString());
		// The choice is saved as the item index in FBChosen.txt, which is how a restart skips the
		// chooser.
		assertEquals("1", read(new File(a.AppDataFolder + "FBChosen.txt")));
		// An empty book shows only the header row, with no total row.
		assertEquals(1, table(a).getChildCount());
		assertEquals("Datum", cell(a, 0, 0));

		click(a, R.id.btn_chsfb);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		// Header, two trips and total; 250 is the sum of 200-100 and 350-200.
		assertEquals(4, table(a).getChildCount());
		assertEquals("12.01.2024", cell(a, 2, 0));
		assertEquals("250", cell(a, 3, 3));
	}

	@Test
	public void addTripsOffersLastTripAndReopensOnError() throws Exception {
		FBuchActivity a = startWithBook(0);
		click(a, R.id.btn_new);
		assertEquals("Eintrag hinzuf\u00fcgen", title());
		// An empty book offers today's date and an empty km from.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), field(R.id.et_Datum));
		assertEquals("", field(R.id.et_kmvon));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, table(a).getChildCount());

		add(a, "10.01.2024", "12400", "12500", "w-1", "Tag", "Wien", "trocken");
		// The plate entered as "w-1" is shown in upper case, and km to is shown with a dot as
		// thousands separator.
		assertEquals("W-1", cell(a, 1, 4));
		assertEquals("12.500", cell(a, 1, 2));

		click(a, R.id.btn_new);
		// The next new entry starts at the last km to and plate.
		assertEquals("12500", field(R.id.et_kmvon));
		assertEquals("W-1", field(R.id.et_KZ));
		fill("11.01.2024", null, "12450");
		press(AlertDialog.BUTTON_POSITIVE);
		// 12450 is below the offered km from of 12500, so saving is refused.
		assertEquals("Fehler", title());
		// Confirming the error reopens the input dialog with the rejected values still in it.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Eintrag hinzuf\u00fcgen", title());
		assertEquals("12450", field(R.id.et_kmbis));
		fill(null, null, "12600");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, table(a).getChildCount());
		assertEquals("200", cell(a, 3, 3));
		// Time, route and condition are not carried over from the previous trip, so they are
		// stored empty.
		assertTrue(read(new File(a.AppDataFolder + "FBL.txt")).contains("11.01.2024;12500;12600;W-1;;;"));
	}

	@Test
	public void editTripSavesAndRebuilds() throws Exception {
		FBuchActivity a = twoTrips();
		tapRow(a, 1);
		assertEquals("Eintrag \u00e4ndern", title());
		assertEquals("10.01.2024", field(R.id.et_Datum));
		assertEquals("200", field(R.id.et_kmbis));
		assertEquals("Wien", field(R.id.et_Strecke));
		fill("11.01.2024", null, "190", null, null, "Graz");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Graz", cell(a, 1, 6));
		// The total is now 240: 190-100 plus 350-200.
		assertEquals("240", cell(a, 3, 3));
		assertTrue(read(new File(a.AppDataFolder + "FBL.txt")).startsWith("11.01.2024;100;190;W-1;Tag;Graz;trocken\n"));
	}

	@Test
	public void deleteTripAsksAndKeepsItOnCancel() throws Exception {
		FBuchActivity a = twoTrips();
		tapRow(a, 1);
		// The neutral button of the edit dialog asks for deletion; a negative answer or a cancel
		// keeps the trip, as the next steps show.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("L\u00f6schen best\u00e4tigen", title());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, table(a).getChildCount());
		tapRow(a, 1);
		press(AlertDialog.BUTTON_NEUTRAL);
		dialog().cancel();
		idle();

		tapRow(a, 1);
		assertEquals("Eintrag \u00e4ndern", title());
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, table(a).getChildCount());
		assertEquals("12.01.2024", cell(a, 1, 0));
		// The book file now holds only the remaining trip, one line with a closing newline.
		assertEquals("12.01.2024;200;350;W-1;Nacht;Linz;nass\n", read(new File(a.AppDataFolder + "FBL.txt")));
	}

	@Test
	public void exportAsksPermissionsWarnsOnceAndSharesFile() throws Exception {
		FBuchActivity a = twoTrips();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// as on a device, Downloads lies in external storage
		ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
		click(a, R.id.btn_export);
		// Export asks for both storage permissions before writing.
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		assertEquals("Wichtiger Hinweis!", title());
		// Confirming the warning writes the HTML file into Downloads and opens the share chooser.
		press(AlertDialog.BUTTON_POSITIVE);

		String html = read(new File(downloads, "FProto.htm"));
		assertTrue(html.contains("10.01.2024") && html.contains("12.01.2024") && html.contains("Linz"));
		// The total distance, 250, is written into the HTML in a div with right padding.
		assertTrue(html.contains("<div style=\"padding-right:10px\">250</div>"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals("Exportieren nach", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals("Fahrtenprotokoll L (Duale Ausbildung)", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// The shared content URI serves exactly the bytes of the file written to Downloads.
		assertEquals(html, new String(a.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8"));

		ShadowAlertDialog.reset();
		click(a, R.id.btn_export);
		// The warning shows only on the first export, and the second export writes FProto1.htm
		// beside FProto.htm.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(downloads, "FProto1.htm").exists());
	}

	@Test
	public void checkDialogInputRejectsEachBadValue() {
		FBuchActivity a = startWithBook(0);
		// Each case holds date, km from, km to and the expected error text. 31.12.2013 is refused
		// while 01.01.2014 passes; a non-number km to gets the same "greater than 0" message as 0;
		// equal readings are refused, shown with a thousands dot.
		String[][] cases = {
				{"31.12.2013", "100", "200", "Bitte geben Sie ein g\u00fcltiges Datum an."},
				{"01.01.2014", "0", "200", "Der 'km-Stand von' muss gr\u00f6\u00dfer als 0 sein."},
				{"01.01.2014", "100", "x", "Der 'km-Stand bis' muss gr\u00f6\u00dfer als 0 sein."},
				{"01.01.2014", "1200", "1200", "Der 'km-Stand bis' (1.200) muss gr\u00f6\u00dfer sein, als 'km-Stand von' (1.200)."}};
		for (String[] c : cases) {
			add(a, c[0], c[1], c[2]);
			assertEquals(c[3], shadowOf(dialog()).getMessage().toString());
			// Confirming the error reopens the input dialog; the negative button then closes it
			// without saving.
			press(AlertDialog.BUTTON_POSITIVE);
			press(AlertDialog.BUTTON_NEGATIVE);
		}
		// Values that pass every check add the trip, with distance 101-100 = 1.
		add(a, "01.01.2014", "100", "101");
		assertEquals("1", cell(a, 1, 3));
	}

	@Test
	public void addChecksDateOrderAndKmOfSamePlateOnly() throws Exception {
		FBuchActivity a = twoTrips();
		add(a, "11.01.2024", "350", "400", "W-1", "", "", "");
		assertEquals("Das Datum (11.01.2024) muss nach dem vorigen Eintrag sein (12.01.2024)!", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_NEGATIVE);

		// Accepted although 5 is below W-1's 350, since km from is checked only against the last
		// trip with the same plate.
		add(a, "13.01.2024", "5", "60", "G-2", "", "", "");
		assertEquals(4 + 1, table(a).getChildCount());
		// Refused against W-1's last km to of 350, although G-2's trip is the latest in the book.
		add(a, "14.01.2024", "300", "400", "W-1", "", "", "");
		assertEquals("Der 'km-Stand von' (300) muss nach dem vorigen Eintrag sein (350)!", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void changeChecksPreviousAndNextTrips() throws Exception {
		FBuchActivity a = twoTrips();
		add(a, "13.01.2024", "5", "60", "G-2", "", "", "");
		// Each case holds row, date, km from, km to and the error. Row 1 is W-1 100-200 on 10.01,
		// row 2 is W-1 200-350 on 12.01, and row 3 is G-2 on 13.01.
		String[][] cases = {
				{"1", "09.01.2024", "100", "210", "Der 'km-Stand bis' (210) muss vor dem n\u00e4chsten Eintrag sein (200)!"},
				{"1", "13.01.2024", "100", "200", "Das Datum (13.01.2024) muss vor dem n\u00e4chsten Eintrag sein (12.01.2024)!"},
				{"2", "09.01.2024", "200", "350", "Das Datum (09.01.2024) muss nach dem vorigen Eintrag sein (10.01.2024)!"},
				{"2", "12.01.2024", "150", "350", "Der 'km-Stand von' (150) muss nach dem vorigen Eintrag sein (200)!"}};
		for (String[] c : cases) {
			tapRow(a, Integer.parseInt(c[0]));
			fill(c[1], c[2], c[3]);
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[4], shadowOf(dialog()).getMessage().toString());
			// After an edit error, confirming reopens the edit dialog, not the add dialog.
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("Eintrag \u00e4ndern", title());
			press(AlertDialog.BUTTON_NEGATIVE);
		}
		// the next trip of another plate does not bound km bis
		tapRow(a, 2);
		fill(null, null, "900");
		press(AlertDialog.BUTTON_POSITIVE);
		// Values below 1000 are shown without a separator.
		assertEquals("900", cell(a, 2, 2));
	}

	@Test
	public void bookFileRoundTripReplacesSemicolons() throws Exception {
		FBuchActivity a = startWithBook(3);
		// Semicolons separate the fields of a stored line, so the activity turns each one in the
		// input into a comma.
		add(a, "10.01.2024", "100", "200", "W;1", "früh;", "A;B", "nass; kalt");
		// Book item 3 is kept in its own file, FBL173.txt.
		assertEquals("10.01.2024;100;200;W,1;früh,;A,B;nass, kalt\n", read(new File(a.AppDataFolder + "FBL173.txt")));

		FBuchActivity b = start();
		assertEquals("W,1", cell(b, 1, 4));
		assertEquals("früh,", cell(b, 1, 5));
		assertEquals("A,B", cell(b, 1, 6));
		assertEquals("nass, kalt", cell(b, 1, 7));
		// The distance is worked out again from the reloaded readings: 200-100 = 100.
		assertEquals("100", cell(b, 1, 3));
	}
}
