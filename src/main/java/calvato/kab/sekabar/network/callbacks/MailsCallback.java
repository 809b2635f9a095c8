/*
 * Shared Gson target for mail calls. List calls fill items and pages, and single results fill item
 * or mail_data.
 */
package calvato.kab.sekabar.network.callbacks;

import calvato.kab.sekabar.models.Mail;
import calvato.kab.sekabar.models.MailData;

import java.util.List;

public class MailsCallback {
    public String status;
    public String message;
    public List<Mail> items;
    public int pages;
    public int[] unactions;
    public String redirect;
    public MailData mail_data;
    public Mail item;
}
