/*
 * Checks that one note with text and a picture is exported and shared correctly. Native graphics
 * mode is on, so bitmaps are really drawn and their pixels can be read back. Each test builds the
 * note with a picture in one solid colour. It then looks for that colour, or for known file
 * markers, in three places: the export bitmap, the files written to the export folder for each
 * format, and the stream passed to the share chooser.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 60 by 40 bitmap filled with one colour, creating the parent folders first. A name
     * ending in .png is saved as PNG; any other name is saved as JPEG at quality 90. One flat
     * colour lets the tests find the picture by pixel thresholds even after lossy compression.
     */
    private static void picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Builds the note the tests share. It writes a red JPEG to resource storage, inserts a note
     * titled Trip in Work, and replaces its content with a JSON array holding one text item and
     * one picture item that names the JPEG.
     */
    private NotesData.NOTES_DATA noteWithPicture() throws Exception {
        picture(new File(FileUtils.getResourceStoragePath(), "red.jpg"), Color.RED);
        Uri note = NotepadProviderTest.insertNote(app.getContentResolver(), "Trip", "Work");
        ContentValues values = new ContentValues();
        values.put("content", "[{\"type\":\"text\",\"content\":\"Packing list\",\"name\":\"\",\"size\":\"\",\"time\":\"\"},"
                + "{\"type\":\"picture\",\"content\":\"red.jpg\",\"name\":\"\",\"size\":\"1KB\",\"time\":\"\"}]");
        app.getContentResolver().update(note, values, null, null);
        NotesData data = new NotesData(app);
        // Reloads the notes through NotesData so the returned entry has the same shape the screens
        // use. Index 0 is the one note this test inserted.
        data.getSortListByOrder(null, null);
        return data.mNoteDateList.get(0);
    }

    @Test
    public void aNoteWithALocationIsExportedWithTheMapInItsFrame() throws Exception {
        // The map is pure green so it can be told apart from the red picture in the same export.
        picture(new File(FileUtils.getLocationStoragePath(), "harbour.png"), Color.GREEN);
        NotesData.NOTES_DATA note = noteWithPicture();
        note.map = "harbour.png";
        note.address = "Harbour";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Bitmap image = ResourceUtils.createExportBitmap(home, note);
        // left starts at the image width and only shrinks, because the inner loop stops at the
        // current value. After all rows it holds the smallest x of any strongly green pixel, which
        // is the map's left edge.
        int left = image.getWidth();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < left; x++) {
                int p = image.getPixel(x, y);
                if (Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60) {
                    left = x;
                }
            }
        }
        // The expected edge is twice NOTE_OBJECT_PAD_HORIZONTAL. If the pad were 10, the first
        // green column would have to be x = 20.
        assertEquals("the map is drawn in the location frame", ResourceUtils.NOTE_OBJECT_PAD_HORIZONTAL * 2, left);
    }

    /**
     * Returns the only file in the export folder with the given suffix. The test fails if there
     * are none, or if there are several.
     */
    private File newest(String suffix) {
        File[] files = new File(NoteApp.getInstance().getExportPath()).listFiles((d, n) -> n.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void aNoteIsExportedAsJpgPdfAndRtfWithItsTextAndPicture() throws Exception {
        NotesData.NOTES_DATA note = noteWithPicture();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] suffixes = { ".jpg", ".pdf", ".rtf" };
        // The format index is both the dialog item clicked and the index into suffixes, so item 0
        // gives .jpg, item 1 gives .pdf and item 2 gives .rtf.
        for (int format = 0; format < 3; format++) {
            CreateAlertDialog.CreateExportDlg(home, note);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
            final String suffix = suffixes[format];
            // The export finishes after the click returns. The test therefore waits for the toast
            // naming this suffix before it opens the next dialog or reads any file.
            StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().contains(suffix + " was exported"));
        }
        Bitmap jpg = BitmapFactory.decodeFile(newest(".jpg").getPath());
        boolean red = false;
        // Samples every second pixel in both directions and stops at the first strongly red one.
        // The thresholds leave room for JPEG colour shifts.
        for (int y = 0; y < jpg.getHeight() && !red; y += 2) {
            for (int x = 0; x < jpg.getWidth() && !red; x += 2) {
                int p = jpg.getPixel(x, y);
                red = Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
            }
        }
        assertTrue("the picture is in the image", red);
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF and RTF bytes can be
        // searched as text.
        String pdf = new String(Files.readAllBytes(newest(".pdf").toPath()), StandardCharsets.ISO_8859_1);
        // %PDF is the file header, and /Image shows that an image object was embedded.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Image"));
        String rtf = new String(Files.readAllBytes(newest(".rtf").toPath()), StandardCharsets.ISO_8859_1);
        // \pict marks an embedded picture in RTF. The whole file text is used as the failure
        // message.
        assertTrue(rtf, rtf.contains("Packing list") && rtf.contains("\\pict"));
    }

    @Test
    public void aSharedNoteIsHandedOverAsAReadableFile() throws Exception {
        NotesData.NOTES_DATA note = noteWithPicture();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Item 1 of the share dialog is the choice that produces a PDF, as the checks below
        // confirm.
        CreateAlertDialog.CreateShareDlg(home, note);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The started intent is a chooser. The actual send intent sits in its EXTRA_INTENT and
        // carries the file as EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed over as a content URI rather than a file path. The test reads it back
        // through the same content resolver.
        assertEquals("content", stream.getScheme());
        byte[] pdf = app.getContentResolver().openInputStream(stream).readAllBytes();
        assertNotEquals(0, pdf.length);
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
