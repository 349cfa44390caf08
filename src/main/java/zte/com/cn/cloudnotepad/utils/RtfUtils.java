/*
 * Turns bitmaps, picture files or text into jRTF paragraphs and writes a collection of paragraphs
 * as one section of an RTF file. A bitmap is first saved as PNG to one fixed temp file, so each
 * call overwrites the previous one.
 */
package zte.com.cn.cloudnotepad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfPara;
import com.tutego.jrtf.RtfPicture;
import com.tutego.jrtf.RtfText;
import com.tutego.jrtf.RtfTextPara;
import com.tutego.jrtf.RtfUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;

import zte.com.cn.cloudnotepad.NoteApp;

public class RtfUtils {

    public static RtfPara makeRtfPara(Bitmap bitmap) throws IOException {
        String picName = NoteApp.getInstance().getPhoneStoragePath() + "/temp/" + "rtf_temp.png";
        if (!new File(picName).exists()) {
            FileUtils.createFile(picName);
        }
        FileOutputStream out = new FileOutputStream(picName);
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The bitmap's pixel width and height are passed as points.
        return RtfTextPara.p(RtfText.picture(new FileInputStream(picName))
                .size(bitmap.getWidth(), bitmap.getHeight(), RtfUnit.POINT)
                .scale(40, 40)
                .type(RtfPicture.PictureType.AUTOMATIC)
               );
    }

    public static RtfPara makeRtfPara(String string, String pictureFileName) throws FileNotFoundException {
        RtfTextPara para = null;
        // Returns null only when there is no text and the picture path is null or missing; when
        // text is given it is used even if a picture is too.
        if (string == null && (pictureFileName == null || !new File(pictureFileName).exists())) {
            return null;
        }
        if (string == null) {
            if (!new File(pictureFileName).exists()) {
                FileUtils.createFile(pictureFileName);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight in opts without
            // decoding pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pictureFileName, opts);
            para = RtfTextPara.p(RtfText.picture(new FileInputStream(pictureFileName))
                    .size(opts.outWidth, opts.outHeight, RtfUnit.POINT)
                    .type(RtfPicture.PictureType.AUTOMATIC));
        } else {
            para = RtfTextPara.p(string);
        }

        return para;
    }

    public static void createRtf(Collection<RtfPara> paragraphs, String rtfName) throws Exception {
        Rtf mRtf = Rtf.rtf();
        // All paragraphs go into a single section, written to rtfName and replacing any existing
        // file.
        mRtf.section(paragraphs);
        mRtf.out(new FileWriter(rtfName));
    }

}
