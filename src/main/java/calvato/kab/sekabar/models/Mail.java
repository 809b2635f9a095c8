package calvato.kab.sekabar.models;

import java.util.List;

public class Mail {
    public int id;
    public int incoming_id;
    public int type;
    public int status;
    public String subject;
    public String user;
    public String external_sender;
    public String destinations;
    public String sent_at;
    public String updated_at;
    public Meta code;
    public Meta mail_type;
    public String number;
    public String mail_index;
    public String ordinal_number;
    public String mail_date;
    public String content;
    public String copies;
    public int is_read;
    public int is_protected;
    public int is_event;
    /**
     * JSON text with year, month (0-based) and date.
     */
    public String reminder;
    public String message;
    public FromTo from_to;
    public FromTo from_to2;
    public List<Attachment> attachments;
    public List<MailReceiver> receivers;
    public Action action;

    /**
     * One routing step: status 2 is a disposition, 3 a forward; me is 1 when this user made it.
     */
    public static class FromTo {
        public String date;
        public int status;
        public int me;
        public String name;
        public String description;
    }

    /**
     * What this user may do with the mail, and to whom.
     */
    public static class Action {
        public int status;
        public String disposition_type_text;
        public List<ActionUser> users;
        public List<ActionInstance> instances;
    }

    public static class ActionUser {
        public int id;
        public String name;
        public boolean selected;
    }

    public static class ActionInstance {
        public int key;
        public String name;
        public boolean selected;
    }
}
