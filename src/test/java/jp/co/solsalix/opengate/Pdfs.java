/*
 * Builds PDF files as bytes for tests with PDFBox. document() adds blank pages and item() makes an
 * outline entry that points at a zero-based page. save() applies the password if one is given,
 * writes the document out and closes it, so each document is used only once.
 */
package jp.co.solsalix.opengate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** PDF documents for the tests, made with PDFBox. */
public class Pdfs {

    /** A document of the given pages; with a password when one is given. */
    public static byte[] make(int pages, String password) throws IOException {
        return save(document(pages), password);
    }

    /** Three pages with the outline "第1章" (page 1) holding "1.1 節" (page 3), then "付録" (page 2). */
    public static byte[] withOutline() throws IOException {
        PDDocument document = document(3);
        PDDocumentOutline outline = new PDDocumentOutline();
        // Page indices are zero-based: 0 is page 1, and 2 below is page 3.
        PDOutlineItem chapter = item(document, "第1章", 0);
        // Adding to the chapter item nests the entry under it, not at the top level.
        chapter.addLast(item(document, "1.1 節", 2));
        outline.addLast(chapter);
        outline.addLast(item(document, "付録", 1));
        // The outline must be set on the catalog before saving, or the file has none.
        document.getDocumentCatalog().setDocumentOutline(outline);
        return save(document, null);
    }

    private static PDDocument document(int pages) {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            document.addPage(new PDPage());
        }
        return document;
    }

    private static PDOutlineItem item(PDDocument document, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination destination = new PDPageFitDestination();
        // page must be below the document's page count.
        destination.setPage(document.getPage(page));
        item.setDestination(destination);
        return item;
    }

    private static byte[] save(PDDocument document, String password) throws IOException {
        if (password != null) {
            // The owner password is the user password plus "-owner", so "secret" gives
            // "secret-owner". A fresh AccessPermission allows every action.
            document.protect(new StandardProtectionPolicy(password + "-owner", password, new AccessPermission()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        // The document is closed once written, so it cannot be changed after save.
        document.close();
        return out.toByteArray();
    }
}
