/*
 * Shows the PDF at the intent's data URI in a PDFView, with a page counter in the title and a
 * bookmark dialog built from the table of contents. When the document needs a password, a prompt
 * appears and loadPdf runs again with what was typed; cancelling finishes the activity. The
 * current page and the password are saved in instance state and passed back into loadPdf when the
 * activity is recreated. When the AppCopyOnly extra is true, the password field's paste action
 * inserts the CopyText extra instead of the clipboard.
 */
package com.norsatix.exgate.pdf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.norsatix.log.Log;
import com.norsatix.pdf.R;

import java.util.ArrayList;
import java.util.List;

public class PDFActivity extends AppCompatActivity {
    private static final String LOG_TAG = "EXGATE_PDF_VIEWER";
    private static final String STATE_KEY_CURRENT_PAGE_INDEX = "exgate.pdf.activity.current.page.index";
    private static final String STATE_KEY_PASSWORD = "exgate.pdf.activity.password";

    /**
     * Null until onCreateOptionsMenu runs; hideBookMarkMenu dereferences it.
     */
    private MenuItem bookmarkMenu;
    /**
     * Flattened table of contents in depth-first order. A position here is the same as the item
     * index in the bookmark dialog.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();
    private Uri pdfUri = null;
    /**
     * Zero-based page shown first; nonzero only when restored from saved state.
     */
    private int defaultPageIndex = 0;
    /**
     * Null means no password is supplied to the document.
     */
    private String password = null;
    private ActionMode.Callback actionModeCallBack = null;
    private boolean appCopyOnly = false;
    /**
     * Text inserted by the custom paste action; the paste handler treats null and empty the same
     * way.
     */
    private String copyText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf);
        Intent intent = getIntent();
        pdfUri = intent.getData(); //インテント経由で取得
        appCopyOnly =  intent.getBooleanExtra("AppCopyOnly", false);
        copyText =  intent.getStringExtra("CopyText");
        defaultPageIndex = 0;
        // Restored values let a recreated activity reopen an encrypted document at the same page
        // without asking again.
        if (savedInstanceState != null) {
            defaultPageIndex = savedInstanceState.getInt(STATE_KEY_CURRENT_PAGE_INDEX, 0);
        }
        password = null;
        if (savedInstanceState != null) {
            password = savedInstanceState.getString(STATE_KEY_PASSWORD, null);
        }
        loadPdf();
    }

    private void loadPdf(){
        final PDFView pdfView = getPDFView();
        DefaultLinkHandler linkHandler = new DefaultLinkHandler(pdfView);
        // Every load starts from the current defaultPageIndex and password, so a retry after a
        // password prompt uses the newly typed password.
        pdfView.fromUri(pdfUri)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .linkHandler(linkHandler)
                .spacing(10) // in dp
                .pageFitPolicy(FitPolicy.BOTH)
                .defaultPage(defaultPageIndex)
                .password(password)
                .onPageChange(new OnPageChangeListener() {
                              @Override
                              public void onPageChanged(int currentPageIndex, int totalPageNumber) {
                                  // The page index is zero-based, so index 0 of 12 pages shows "1
                                  // / 12".
                                  setTitle(String.format("%s / %s", currentPageIndex + 1, totalPageNumber));
                              }
                          }
                ).onLoad(new OnLoadCompleteListener() {
                             @Override
                             public void loadComplete(int nbPages) {
                                 List<PdfDocument.Bookmark> pdfBookmarks = pdfView.getTableOfContents();
                                 // A fresh list on each load keeps entries from an earlier load
                                 // out of the result.
                                 bookmarks = new ArrayList<>();
                                 for(PdfDocument.Bookmark bookmark: pdfBookmarks){
                                     addBookmark(bookmark, 0);
                                 }
                                 // A document without a table of contents hides the menu entry
                                 // instead of offering an empty dialog.
                                 if(bookmarks.size() == 0){
                                     hideBookMarkMenu();
                                 }
                             }

                    // Preorder recursion that indents one space per depth level. A child at depth
                    // 2 titled "Intro" on page index 4 becomes "  Intro (5)".
                    private void addBookmark(PdfDocument.Bookmark bookmark, int indent){
                        String indentStr = "";
                        for(int idx=0; idx<indent; idx++){
                            indentStr += " ";
                        }
                        String title = String.format("%s%s (%S)", indentStr, bookmark.getTitle(), bookmark.getPageIdx() + 1);
                        bookmarks.add(new Bookmark(title, bookmark));
                        //prepare child bookmarks.
                        if(bookmark.hasChildren()){
                            for(PdfDocument.Bookmark child: bookmark.getChildren()){
                                addBookmark(child, indent+1);
                            }
                        }
                    }
                }
                ).onPageError(new OnPageErrorListener() {
                                  @Override
                                  public void onPageError(int page, Throwable t) {
                                      Log.e(LOG_TAG, "Cannot load page " + page, t);
                                  }
                              }
                )
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        Log.e(LOG_TAG, "Cannot load pdf. ", error);
                        // Only password errors prompt the user; other load errors are just logged.
                        if(error instanceof PdfPasswordException){
                            showPdfPasswordDialog(new PdfPasswordDialogCallback() {
                                @Override
                                public void proceed(String password) {
                                    // Stored in the field so that onSaveInstanceState keeps it for
                                    // recreation.
                                    PDFActivity.this.password = password;
                                    loadPdf();
                                }

                                @Override
                                public void cancel() {
                                    finish();
                                }
                            });
                        }
                    }
                })
                .load();
    }

    private void hideBookMarkMenu(){
        bookmarkMenu.setVisible(false);
    }


    private PDFView getPDFView(){
        return findViewById(R.id.Pdf_vPdf);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.pdf_menu, menu);
        bookmarkMenu = menu.findItem(R.id.Pdf_Menu_bookmarks);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.Pdf_Menu_close){
            finish();
            return true;
        } else if(item.getItemId() == R.id.Pdf_Menu_bookmarks){
            showBookmarks();
            return true;
        }
        return false;
    }

    private void showBookmarks(){
        // Built in list order so that the dialog's 'which' index maps straight back into
        // bookmarks.
        String[] items = new String[bookmarks.size()];
        int itemIndex = 0;
        for(Bookmark bookmark: bookmarks){
            items[itemIndex] = bookmark.displayTitle;
            itemIndex++;
        }
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Pdf_Menu_bookmarks)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if(which >= bookmarks.size()){
                            Log.w(LOG_TAG, String.format("Selected item index on bookmark dialog is over bookmarks size. Selected: %d, bookmarks size: %d", which, bookmarks.size()));
                            return;
                        }
                        Bookmark bookmark = bookmarks.get(which);
                        Log.d(LOG_TAG, String.format("Bookmark clicked. Title: %s, pafeIndex: %s", bookmark.displayTitle, bookmark.bookmark.getPageIdx()));
                        // getPageIdx is a long, so values beyond int range are rejected before the
                        // narrowing cast.
                        if(bookmark.bookmark.getPageIdx() > Integer.MAX_VALUE){
                            Log.w(LOG_TAG, String.format("Bookmark's page index is over Integer.MAX. Pge index: %d", bookmark.bookmark.getPageIdx()));
                            return;
                        }
                        int pageIndex = (int)bookmark.bookmark.getPageIdx();
                        PDFView pdfView = getPDFView();
                        pdfView.jumpTo(pageIndex);
                    }
                });
        builder.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, getClass().getSimpleName() + "/onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saved so that onCreate passes this page to defaultPage on recreation.
        outState.putInt(STATE_KEY_CURRENT_PAGE_INDEX, getPDFView().getCurrentPage());
        outState.putString(STATE_KEY_PASSWORD, password);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so one of the two callbacks always
     * ends it. OK passes the typed text as is, including an empty string.
     */
    private void showPdfPasswordDialog(PdfPasswordDialogCallback callback){
        View dialogView = getLayoutInflater().inflate(R.layout.pdf_password_dialog, null);
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Pdf_Password_Dialog_title)
                .setView(dialogView)
                .setCancelable(false);
        // add a button
        EditText tPassword = dialogView.findViewById(R.id.Pdf_Password_Dialog_tPassword);
        // Only in AppCopyOnly mode does the field get the restricted paste menu.
        if(appCopyOnly) {
            setDialogCustomActionMenu(tPassword);
        }
        builder.setPositiveButton(R.string.bOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String typed = tPassword.getText().toString();
                callback.proceed(typed);
            }
        });
        builder.setNegativeButton(R.string.bCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One callback serves both selection and insertion modes. onCreateActionMode records the id of
     * the item whose title equals the system "Paste" string. A click on that id replaces the
     * selection with copyText; any other item only shows a toast. Every click ends the action
     * mode.
     */
    private void setDialogCustomActionMenu(EditText edt) {
        edt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            int itemId = 0;

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (menu == null) return true;
                final String pasteTitle = getResources().getString(android.R.string.paste);

                for (int i = 0; i < menu.size(); i++) {
                    final MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equals(pasteTitle)) {
                        itemId = item.getItemId();
                    }
                }

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == itemId) {
                    // With nothing passed in CopyText, a toast is shown instead of pasting.
                    if(copyText == null || copyText.length() == 0) {
                        showToast("クリップボードの内容がコピーされていません。");
                    }else {
                        int start = edt.getSelectionStart();
                        int end = edt.getSelectionEnd();
                        // Text "abcdef" with selection 2..4 and copyText "XY" gives "abXYef", with
                        // the cursor placed at 4.
                        String pasted = edt.getText().toString().substring(0, start);
                        pasted = pasted + copyText + edt.getText().toString().substring(end);
                        edt.setText(pasted);
                        edt.setSelection(start + copyText.length(), start + copyText.length());
                    }
                } else {
                    showToast("対応していません");
                }
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {}
        });
        // Reuses the selection callback so that the insertion handle's paste behaves the same.
        edt.setCustomInsertionActionModeCallback(edt.getCustomSelectionActionModeCallback());

    }

    private void showToast(String str) {
        // Uses the base context and centres the toast on screen.
        Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Pairs the indented display title with the library bookmark that holds its page index.
     */
    private class Bookmark{
        private String displayTitle;
        private PdfDocument.Bookmark bookmark;
        
        private Bookmark(String displayTitle, PdfDocument.Bookmark bookmark){
            this.displayTitle = displayTitle;
            this.bookmark = bookmark;
        }
    }

    /**
     * Result of the password dialog: proceed with the typed text, or cancel.
     */
    private interface PdfPasswordDialogCallback{
        public void proceed(String password);
        public void cancel();
    }
}
