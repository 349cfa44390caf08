/*
 * Writes a bitmap as one JPEG image on a single A4 page with no margins, scaled to fit the page,
 * into a PDF file at the given path.
 */
package zte.com.cn.cloudnotepad.utils;

import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfUtils {

    public static void createPdf(Bitmap bitmap, String pdfName) throws Exception {
        Document doc;
        Image image1;
        ByteArrayOutputStream bitmapByteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; these encoded bytes are what the PDF embeds.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapByteArrayOutputStream);


        doc = new Document(PageSize.A4, 0,0,0,0);
        PdfWriter.getInstance(doc, new FileOutputStream(pdfName));
        doc.open();
        doc.newPage();
        image1 = Image.getInstance(bitmapByteArrayOutputStream.toByteArray());
        image1.setAlignment(Image.MIDDLE);
        float scaleHeight = PageSize.A4.getHeight() / bitmap.getHeight();
        float scaleWidth = PageSize.A4.getWidth() / bitmap.getWidth();
        // A4 is 595 by 842 points. A 1000x1000 bitmap gives scaleWidth 0.595 and a scaled height
        // of 595, under 842, so it is fitted to the full page. A 500x2000 bitmap gives 2380, so it
        // is fitted to 210.5 by 842.
        if(bitmap.getHeight() * scaleWidth < PageSize.A4.getHeight()){
            image1.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight()); // scaled to page width the image fits in the page height
        }else{
            image1.scaleToFit(bitmap.getWidth() * scaleHeight, PageSize.A4.getHeight());
        }
        // The image was already built from the JPEG bytes, so the bitmap is no longer read;
        // callers must not use it after this call.
        bitmap.recycle();
        doc.add(image1);
        doc.close();
        if (bitmapByteArrayOutputStream != null) {
            try {
                bitmapByteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
