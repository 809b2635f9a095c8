/*
 * One mail attachment: its file, uploader and URL, built from the file alone.
 */
package calvato.kab.sekabar.models;

public class Attachment {
    public String file;
    public String uploader;
    public String url;

    public Attachment(String file) {
        this.file = file;
    }
}
