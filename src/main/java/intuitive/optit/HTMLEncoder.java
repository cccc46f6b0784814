/*
 * Writes report content as HTML through the inherited ASCII output: titles become heading tags,
 * text becomes paragraphs, tables become bordered tables, tree nodes are indented with
 * non-breaking spaces, and images are saved beside the output file and referenced by relative
 * name. Caller text goes through appendHTMLString, which escapes the four characters that have
 * special meaning in HTML.
 */
package intuitive.optit;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

public class HTMLEncoder extends ASCIIEncoder {

    public String description() {
        return "HTML";
    }

    public String fileExtension() {
        return "html";
    }

    public void appendTitle(String theTitle, int level) throws IOException {
        appendString((new StringBuffer("<H")).append(level).append(">").toString());
        appendHTMLString(theTitle);
        appendString((new StringBuffer("</H")).append(level).append(">").append("\r\n").toString());
    }

    public void appendText(String text) throws IOException {
        appendString("<P>");
        appendHTMLString(text);
        appendString("\r\n");
    }

    /**
     * Header cells are written without an enclosing row tag; the table stays open until endTable.
     */
    public void beginTable(String headers[]) throws IOException {
        appendString("<TABLE BORDER CELLSPACING=0>\r\n");
        for (int i = 0; i < headers.length; i++) {
            appendString("<TH ALIGN=LEFT> ");
            appendHTMLString(headers[i]);
            appendString("</TH> ");
        }
    }

    /**
     * Unlike appendRow, cells are written unescaped, so they can contain markup.
     */
    public void appendPlainTextRow(String cells[]) throws IOException {
        appendString("<TR> ");
        for (int i = 0; i < cells.length; i++) {
            appendString("<TD VALIGN=MIDDLE> ");
            appendString(cells[i]);
            appendString(" </TD>");
        }
        appendString(" </TR>\r\n");
    }

    public void appendRow(String cells[]) throws IOException {
        appendString("<TR> ");
        for (int i = 0; i < cells.length; i++) {
            appendString("<TD VALIGN=MIDDLE> ");
            appendHTMLString(cells[i]);
            appendString(" </TD>");
        }
        appendString(" </TR>\r\n");
    }

    public void endTable() throws IOException {
        appendString("</TABLE>\r\n");
    }

    /**
     * Each level adds four non-breaking spaces, e.g. level 2 indents by eight; the image name, if
     * any, is inserted unescaped as the IMG source.
     */
    protected void appendNodeWithLevel(String label, int level, String image) throws IOException {
        for (int i = 0; i < level; i++) {
            appendString("&nbsp;&nbsp;&nbsp;&nbsp;");
        }

        if (image != null) {
            appendString((new StringBuffer("<IMG SRC=")).append(image).append(">&nbsp;").toString());
        }
        appendHTMLString(label);
        appendString("<BR>\r\n");
    }

    /**
     * The image name comes from the output file name without its extension plus "_" and the title:
     * for "report.html" and title "cpu", the image is saved as "report_cpu" in the output
     * directory and referenced by that relative name.
     */
    public void appendImage(Image i, String title) throws IOException {
        String imageFileName = lastPathComponent(filename);

        if (imageFileName.lastIndexOf(".") != -1) {
            imageFileName = imageFileName.substring(0, imageFileName.lastIndexOf("."));
        }
        ImageGrabber.sharedInstance().saveImageToDisk(i, (new StringBuffer(String.valueOf(directory))).append(File.separator).append(imageFileName).append("_").append(title).toString());
        appendPlainText((new StringBuffer("<BR><IMG SRC=\"")).append(imageFileName).append("_").append(title).append("\">").toString());
    }

    /**
     * The characters <, >, & and " become entities, and every other character is written directly
     * to the byte stream as a single byte.
     */
    void appendHTMLString(String string) throws IOException {
        char[] chars = string.toCharArray();
        int i = chars.length;

        for (int n = 0; n < i; n++) {
            switch (chars[n]) {
            default:
                bos.write((int)chars[n]);
                break;

           case '<': // '<'
                super.appendString("&lt;");
                break;

            case '>': // '>'
                super.appendString("&gt;");
                break;

            case '&': // '&'
                super.appendString("&amp;");
                break;

            case '"': // '"'
                super.appendString("&quot;");
                break;
            }
        }
    }
}
