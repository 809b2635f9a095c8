/*
 * One receiver of a mail: two status codes, date, user and description.
 */
package calvato.kab.sekabar.models;

public class MailReceiver {
    public int status;
    public int status2;
    public String date;
    public String user;
    public String description;
}
