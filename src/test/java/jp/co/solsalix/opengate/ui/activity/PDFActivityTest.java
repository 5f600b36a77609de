/*
 * Robolectric tests of the PDF viewer activity, each opening generated document bytes through a
 * file URI. The title is expected to read "page / count" once the document is open, and the tests
 * wait for it because opening happens asynchronously. With an outline, a bookmark menu lists the
 * entries with their page numbers and jumps to a chosen page. A locked document asks for its
 * password in a fresh dialog after each wrong answer and closes when the dialog is cancelled.
 * Helpers write the file, wait for the password dialog, answer it, and read the private bookmark
 * menu item.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norsatix.pdf.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.Pdfs;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void titleCountsPagesAndBookmarksJump() throws Exception {
        PDFActivity viewer = view(Pdfs.withOutline());
        AppRule.await(() -> "1 / 3".equals(String.valueOf(viewer.getTitle())));
        // The bookmark item is visible only for a document with an outline.
        assertTrue(bookmarkItem(viewer).isVisible());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.Pdf_Menu_bookmarks));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each list item is the outline title followed by its page in parentheses, and a nested
        // entry is indented by one leading space. Item 1, " 1.1 節 (3)", points at page 3, so
        // clicking it must change the title from "1 / 3" to "3 / 3".
        assertEquals("第1章 (1)", items.getAdapter().getItem(0));
        assertEquals(" 1.1 節 (3)", items.getAdapter().getItem(1));
        assertEquals("付録 (2)", items.getAdapter().getItem(2));
        items.performItemClick(items.getChildAt(1), 1, 1);
        AppRule.await(() -> "3 / 3".equals(String.valueOf(viewer.getTitle())));

        // A two-page document made without a password and without an outline hides the bookmark
        // item, and the close menu item finishes the viewer.
        PDFActivity plain = view(Pdfs.make(2, null));
        AppRule.await(() -> "1 / 2".equals(String.valueOf(plain.getTitle())));
        assertFalse(bookmarkItem(plain).isVisible());
        plain.onOptionsItemSelected(new RoboMenuItem(R.id.Pdf_Menu_close));
        assertTrue(plain.isFinishing());
    }

    @Test
    public void passwordIsAskedUntilItOpensTheDocument() throws Exception {
        byte[] locked = Pdfs.make(2, "open-sesame");
        PDFActivity viewer = view(locked);
        // Each wrong password must bring up a new dialog object. Passing the previous dialog makes
        // the wait ignore the one already answered.
        AlertDialog first = awaitPasswordDialog(null);
        answer(first, "wrong");
        AlertDialog second = awaitPasswordDialog(first);
        answer(second, "open-sesame");
        AppRule.await(() -> "1 / 2".equals(String.valueOf(viewer.getTitle())));

        // The same locked bytes are opened again. The latest dialog is still the second one from
        // the first viewer, so it is passed to skip it, and cancelling the new dialog must finish
        // the viewer.
        PDFActivity cancelled = view(locked);
        AlertDialog asked = awaitPasswordDialog(second);
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRule.await(cancelled::isFinishing);
    }

    private static PDFActivity view(byte[] pdf) throws Exception {
        // Every call writes to the same temp/downloadFile.pdf under the files directory, so each
        // viewer must be built before the next call overwrites that file.
        File file = new File(AppRule.context().getFilesDir(), "temp/downloadFile.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pdf);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getPath()), AppRule.context(), PDFActivity.class);
        return Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
    }

    private static AlertDialog awaitPasswordDialog(AlertDialog previous) {
        // Waits until the latest dialog is an AlertDialog other than the previous one that holds
        // the password field, so that unrelated dialogs are not taken for the prompt.
        AppRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().findViewById(R.id.Pdf_Password_Dialog_tPassword) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(previous, dialog);
        return dialog;
    }

    private static void answer(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.Pdf_Password_Dialog_tPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MenuItem bookmarkItem(PDFActivity viewer) throws Exception {
        // The field is declared on the library's PDFActivity class. field.get only works on an
        // instance of that class, which the viewer passed in is expected to be.
        Field field = com.norsatix.exgate.pdf.PDFActivity.class.getDeclaredField("bookmarkMenu");
        field.setAccessible(true);
        return (MenuItem) field.get(viewer);
    }
}
