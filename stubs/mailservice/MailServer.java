// Stand-in for the app's mail service (its real back end is not to be had here), written from the
// app's callers in network/API.java. NanoHTTPD on 127.0.0.1; state in memory, seeded from
// seed.json beside this file; uploaded files kept in a temp folder and served back under /files/.
// Every reply is computed from the request and the state.
package mailservice;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MailServer extends NanoHTTPD {

    static final int PAGE_SIZE = 10;
    static final String DEFAULT_PHOTO = "default_photo.png";

    private final Gson gson = new Gson();
    private final Path filesDir;
    private final List<Meta> instances, codes, types;
    private final List<User> users;
    private final List<Mail> mails;
    private final List<Copy> copies = new ArrayList<>();
    /** Registered devices: user_id, token, device_name, device_serial, device_os. */
    public final List<Map<String, String>> devices = new CopyOnWriteArrayList<>();
    private int nextId = 1000;

    public static void main(String[] args) throws IOException {
        MailServer server = new MailServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Mail service stand-in: http://127.0.0.1:" + server.getListeningPort() + "/api/");
    }

    public MailServer(int port) throws IOException {
        super("127.0.0.1", port);
        filesDir = Files.createTempDirectory("mailservice");
        try (InputStream in = MailServer.class.getResourceAsStream(DEFAULT_PHOTO)) {
            Files.copy(in, filesDir.resolve(DEFAULT_PHOTO));
        }
        Seed seed;
        try (InputStream in = MailServer.class.getResourceAsStream("seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        instances = seed.instances;
        codes = seed.codes;
        types = seed.types;
        users = seed.users;
        mails = seed.mails;
        for (Mail mail : mails) {
            for (Attachment attachment : mail.attachments) {
                byte[] data = attachment.source != null
                        ? Files.readAllBytes(filesDir.resolve(attachment.source))
                        : attachment.text.getBytes(StandardCharsets.UTF_8);
                attachment.stored = store(attachment.file, data);
            }
            for (int userId : mail.to) {
                copies.add(newCopy(mail, userId, 0, null, "", mail.sent_at));
            }
        }
    }

    // ---- state ----

    static class Meta {
        int id;
        String code, name, description, system_name;
    }

    static class User {
        int id, instance;
        String name, username, email, password, api_key, photo;
        String[] capabilities;
        Meta role, position, fraction;
    }

    static class Attachment {
        String file, uploader, stored;
        /** Seed only: the file's text, or a file of the stand-in to copy. */
        String text, source;
    }

    static class Mail {
        int id, type, sender, code, mail_type, is_event;
        String subject, external_sender = "", number, mail_index, ordinal_number, mail_date,
                content = "", copies = "", password = "", reminder, sent_at, destinations;
        List<Attachment> attachments = new ArrayList<>();
        int[] to = new int[0];
    }

    /** A user's copy of a mail. status: 0 awaiting, 1 completed, 2 disposed, 3 forwarded.
     *  via: how it reached them, 0 sent, 2 disposition, 3 forward (from, parent, description). */
    static class Copy {
        int id, mail, user, status, is_read, via, from;
        Integer parent;
        String description, date, updated_at;
    }

    static class Seed {
        List<Meta> instances, codes, types;
        List<User> users;
        List<Mail> mails;
    }

    static class Upload {
        final String field, name;
        final byte[] data;

        Upload(String field, String name, byte[] data) {
            this.field = field;
            this.name = name;
            this.data = data;
        }
    }

    static class Request {
        final Map<String, List<String>> params = new HashMap<>();
        final List<Upload> uploads = new ArrayList<>();
        String base;

        /** The first value as sent (passwords keep their spaces). */
        String raw(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
        }

        String get(String key) {
            return raw(key).trim();
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        List<String> all(String key) {
            return params.getOrDefault(key, new ArrayList<>());
        }
    }

    // ---- HTTP ----

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith("/files/")) {
            return serveFile(uri.substring("/files/".length()));
        }
        if (session.getMethod() != Method.POST || !uri.startsWith("/api/")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        try {
            Request request = parse(session);
            request.base = "http://" + session.getHeaders().get("host");
            Object reply;
            synchronized (this) {
                reply = handle(uri.substring("/api/".length()), request);
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(reply));
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "" + e.getMessage());
        }
    }

    private Response serveFile(String name) {
        Path file = filesDir.resolve(name).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        try {
            byte[] data = Files.readAllBytes(file);
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name), new ByteArrayInputStream(data), data.length);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "" + e.getMessage());
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /**
     * Url-encoded forms go through NanoHTTPD. Multipart bodies are split here: NanoHTTPD files
     * every part that has a Content-Type, and the app sends its text parts as text/plain.
     */
    private Request parse(IHTTPSession session) throws IOException, ResponseException {
        Request request = new Request();
        String contentType = session.getHeaders().getOrDefault("content-type", "");
        if (!contentType.startsWith("multipart/form-data")) {
            session.parseBody(new HashMap<>());
            request.params.putAll(session.getParameters());
            return request;
        }

        byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            byte[] data = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (!name.find()) continue;
            if (filename.find()) {
                request.uploads.add(new Upload(name.group(1), filename.group(1), data));
            } else {
                request.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    // ---- endpoints ----

    private Object handle(String path, Request r) throws IOException {
        if (path.equals("login")) {
            for (User user : users) {
                if (user.username.equals(r.get("username")) && user.password.equals(r.raw("password"))) {
                    if (user.api_key == null) user.api_key = UUID.randomUUID().toString();
                    Map<String, Object> reply = ok("Login berhasil");
                    reply.put("user", userJson(user, r.base));
                    return reply;
                }
            }
            return error("Username atau password salah");
        }
        if (path.equals("reset-password")) {
            for (User user : users) {
                if (user.username.equalsIgnoreCase(r.get("username_email")) || user.email.equalsIgnoreCase(r.get("username_email"))) {
                    return ok("Link reset password telah dikirim ke " + user.email);
                }
            }
            return error("Username atau email tidak terdaftar");
        }

        User user = null;
        for (User candidate : users) {
            if (candidate.api_key != null && candidate.api_key.equals(r.get("api_key"))) user = candidate;
        }
        if (user == null) return error("Sesi tidak valid, silahkan login kembali");

        switch (path) {
            case "register-fcm-token": return registerToken(user, r);
            case "mails": return mails(user, r);
            case "mail": return mail(user, r);
            case "mail/process": return process(user, r);
            case "pre-create-mail": return preCreate(user, r);
            case "create-mail": return create(user, r);
            case "outgoing-mails": return outgoingMails(user, r);
            case "outgoing-mail": return outgoingMail(user, r);
            case "update-profile": return updateProfile(user, r);
            default: return error("Tidak ditemukan");
        }
    }

    private Object registerToken(User user, Request r) {
        Map<String, String> device = new LinkedHashMap<>();
        device.put("user_id", "" + user.id);
        for (String key : new String[]{"token", "device_name", "device_serial", "device_os"}) {
            device.put(key, r.get(key));
        }
        devices.removeIf(d -> d.get("token").equals(r.get("token")));
        devices.add(device);
        return ok("Token tersimpan");
    }

    private Object mails(User user, Request r) {
        int status = r.getInt("status");
        int type = r.getInt("type");
        List<Copy> list = new ArrayList<>();
        int[] unactions = new int[3];
        for (Copy copy : copies) {
            if (copy.user != user.id) continue;
            Mail mail = mail(copy.mail);
            if (copy.status == 0 && copy.is_read == 0) unactions[mail.type - 1]++;
            if (mail.type == type && (status == 3 || copy.status == status)) list.add(0, copy);
        }
        Map<String, Object> reply = page(list, r, c -> listItem(mail(c.mail), c));
        reply.put("unactions", unactions);
        return reply;
    }

    private Object mail(User user, Request r) {
        Mail mail = mail(r.getInt("id"));
        // The user's copy in the list the mail was opened from, else their latest one (a mail
        // reloaded after it was processed has left that list).
        Copy copy = null;
        for (Copy candidate : copies) {
            if (mail != null && candidate.mail == mail.id && candidate.user == user.id
                    && (copy == null || copy.status != r.getInt("status") || candidate.status == r.getInt("status"))) {
                copy = candidate;
            }
        }
        if (copy == null) return message("Data surat tidak ditemukan");
        if (!mail.password.isEmpty() && !mail.password.equals(r.get("password"))) return message("Password surat salah");

        copy.is_read = 1;
        Map<String, Object> reply = detail(mail, r.base);
        reply.put("incoming_id", copy.id);
        reply.put("status", copy.status);
        reply.put("is_read", 1);
        reply.put("updated_at", copy.updated_at);
        if (copy.via != 0) {
            reply.put("from_to", fromTo(copy.date, copy.via, 0, user(copy.from).name, copy.description));
        }
        List<Copy> children = children(copy);
        List<Copy> disposed = children.stream().filter(c -> c.via == 2).collect(Collectors.toList());
        if (!disposed.isEmpty()) {
            String names = disposed.stream().map(c -> user(c.user).name).collect(Collectors.joining(", "));
            reply.put("from_to2", fromTo(disposed.get(0).date, 2, 1, names, disposed.get(0).description));
        }
        reply.put("receivers", receivers(children));
        if (copy.status == 0) reply.put("action", action(user, mail));
        return reply;
    }

    /** What the user may do: forward a special mail at SEKDA, dispose to colleagues, or finish. */
    private Object action(User user, Mail mail) {
        List<Map<String, Object>> colleagues = new ArrayList<>();
        for (User other : users) {
            if (other.instance == user.instance && other.id != user.id) colleagues.add(obj("id", other.id, "name", other.name));
        }
        if (mail.type == 3 && "SEKDA".equals(instance(user.instance).system_name)) {
            List<Map<String, Object>> targets = new ArrayList<>();
            for (Meta instance : instances) {
                if (instance.id != user.instance) targets.add(obj("key", instance.id, "name", instance.name));
            }
            return obj("status", 3, "instances", targets, "users", colleagues.isEmpty() ? null : colleagues);
        }
        if (!colleagues.isEmpty()) return obj("status", 2, "disposition_type_text", "Disposisikan", "users", colleagues);
        return obj("status", 1);
    }

    private Object process(User user, Request r) throws IOException {
        Copy copy = null;
        for (Copy candidate : copies) {
            if (candidate.id == r.getInt("id") && candidate.user == user.id) copy = candidate;
        }
        if (copy == null) return error("Data surat tidak ditemukan");
        if (copy.status != 0) return error("Surat sudah diproses");

        Mail mail = mail(copy.mail);
        List<String> userIds = r.all("users[]");
        List<String> instanceIds = r.all("instances[]");
        String description = r.get("description");
        Map<String, Object> reply;
        int status = r.getInt("status");
        if (status == 1) {
            reply = ok("Surat telah diselesaikan");
            reply.put("redirect", "complete");
        } else if (status == 2) {
            if (userIds.isEmpty()) return error("Silahkan pilih pengguna tujuan disposisi");
            reply = ok("Surat telah didisposisikan");
            reply.put("redirect", "disposition");
        } else if (status == 3) {
            if (instanceIds.isEmpty()) return error("Silahkan pilih instansi tujuan");
            for (String instanceId : instanceIds) {
                for (User other : users) {
                    if (("" + other.instance).equals(instanceId)) copies.add(newCopy(mail, other.id, 3, copy, description, now()));
                }
            }
            reply = ok("Surat telah diteruskan");
        } else {
            return error("Tindakan tidak valid");
        }
        for (String userId : userIds) {
            copies.add(newCopy(mail, Integer.parseInt(userId.trim()), 2, copy, description, now()));
        }
        copy.status = status;
        copy.updated_at = now();
        addAttachments(mail, r, user);
        return reply;
    }

    private Object preCreate(User user, Request r) {
        int type = r.getInt("type");
        Map<String, Object> reply = ok(null);
        reply.put("ordinal_number", mails.stream().filter(m -> m.type == type).count() + 1);
        reply.put("codes", codes);
        reply.put("types", types);
        if (type == 1) {
            reply.put("users", users.stream().filter(u -> u.id != user.id).map(u -> obj("id", u.id, "name", u.name)).collect(Collectors.toList()));
        } else {
            reply.put("instances", instances);
        }
        if (type == 3) {
            reply.put("sender_instances", instances.stream().map(i -> i.name).toArray());
        }
        return reply;
    }

    private Object create(User user, Request r) throws IOException {
        Meta code = codes.stream().filter(c -> c.name.equals(r.get("code"))).findFirst().orElse(null);
        Meta type = types.stream().filter(t -> t.id == r.getInt("type_id")).findFirst().orElse(null);
        List<String> destinations = r.all("destinations[]");
        if (r.get("subject").isEmpty()) return error("Silahkan isi perihal surat");
        if (code == null) return error("Kode surat tidak valid");
        if (type == null) return error("Jenis surat tidak valid");
        if (r.get("mail_date").isEmpty()) return error("Silahkan pilih tanggal surat");
        if (destinations.isEmpty()) return error("Silahkan pilih tujuan surat");
        if (type.name.equalsIgnoreCase("Rahasia") && r.get("password").isEmpty()) return error("Silahkan isi password surat");

        Mail mail = new Mail();
        mail.id = ++nextId;
        mail.type = r.getInt("type");
        mail.sender = user.id;
        mail.subject = r.get("subject");
        String senderInstance = r.get("sender_instance");
        mail.external_sender = !r.get("external_sender").isEmpty() || senderInstance.equals("null") ? r.get("external_sender") : senderInstance;
        mail.code = code.id;
        mail.mail_type = type.id;
        mail.number = r.get("number");
        mail.mail_index = r.get("mail_index");
        mail.ordinal_number = r.get("ordinal_number");
        mail.mail_date = r.get("mail_date");
        mail.content = r.get("content");
        mail.copies = r.get("copies");
        mail.password = r.get("password");
        mail.sent_at = now();
        List<String> names = new ArrayList<>();
        for (String id : destinations) {
            int destination = Integer.parseInt(id.trim());
            if (mail.type == 1) {
                names.add(user(destination).name);
                copies.add(newCopy(mail, destination, 0, null, "", mail.sent_at));
            } else {
                names.add(instance(destination).name);
                for (User other : users) {
                    if (other.instance == destination && other.id != user.id) copies.add(newCopy(mail, other.id, 0, null, "", mail.sent_at));
                }
            }
        }
        mail.destinations = String.join(", ", names);
        mails.add(mail);
        addAttachments(mail, r, user);
        return ok("Surat berhasil dikirim");
    }

    private Object outgoingMails(User user, Request r) {
        List<Mail> list = new ArrayList<>();
        for (Mail mail : mails) {
            if (mail.sender == user.id && mail.type == r.getInt("type")) list.add(0, mail);
        }
        return page(list, r, m -> listItem(m, null));
    }

    private Object outgoingMail(User user, Request r) {
        Mail mail = mail(r.getInt("id"));
        if (mail == null || mail.sender != user.id) return message("Data surat tidak ditemukan");
        Map<String, Object> reply = detail(mail, r.base);
        reply.put("destinations", mail.destinations);
        reply.put("receivers", receivers(copies.stream().filter(c -> c.mail == mail.id && c.parent == null).collect(Collectors.toList())));
        return reply;
    }

    private Object updateProfile(User user, Request r) throws IOException {
        for (User other : users) {
            if (other != user && other.username.equalsIgnoreCase(r.get("username"))) {
                Map<String, Object> reply = error("Username sudah digunakan");
                reply.put("user", userJson(user, r.base));
                return reply;
            }
        }
        user.name = r.get("name");
        user.username = r.get("username");
        user.email = r.get("email");
        String password = r.raw("password");
        if (!password.isEmpty()) user.password = password;
        Upload photo = r.uploads.stream().filter(u -> u.field.equals("photo")).findFirst().orElse(null);
        if (photo != null) {
            user.photo = store(photo.name, photo.data);
        } else if (r.get("photo").isEmpty()) {
            user.photo = null;
        }
        Map<String, Object> reply = ok("Profil berhasil diperbarui");
        reply.put("user", userJson(user, r.base));
        return reply;
    }

    // ---- helpers ----

    private <T> Map<String, Object> page(List<T> list, Request r, java.util.function.Function<T, Object> item) {
        int page = Math.max(1, r.getInt("page"));
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        Map<String, Object> reply = ok(null);
        reply.put("items", list.subList(from, Math.min(list.size(), from + PAGE_SIZE)).stream().map(item).collect(Collectors.toList()));
        reply.put("pages", Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        return reply;
    }

    /** A row of a list; copy is null for the sender's own mail, which opens without a password. */
    private Map<String, Object> listItem(Mail mail, Copy copy) {
        return obj("id", mail.id, "incoming_id", copy != null ? copy.id : 0, "type", mail.type,
                "subject", mail.subject, "user", senderLabel(mail), "sent_at", mail.sent_at,
                "code", code(mail.code), "number", mail.number, "is_read", copy != null ? copy.is_read : 1,
                "is_protected", copy == null || mail.password.isEmpty() ? 0 : 1);
    }

    private Map<String, Object> detail(Mail mail, String base) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Attachment attachment : mail.attachments) {
            attachments.add(obj("file", attachment.file, "uploader", attachment.uploader, "url", base + "/files/" + attachment.stored));
        }
        Meta type = types.stream().filter(t -> t.id == mail.mail_type).findFirst().orElse(null);
        return obj("id", mail.id, "type", mail.type, "subject", mail.subject, "user", user(mail.sender).name,
                "external_sender", mail.external_sender, "sent_at", mail.sent_at, "code", code(mail.code),
                "mail_type", type, "number", mail.number, "mail_index", mail.mail_index,
                "ordinal_number", mail.ordinal_number, "mail_date", mail.mail_date, "content", mail.content,
                "copies", mail.copies, "is_protected", mail.password.isEmpty() ? 0 : 1, "is_event", mail.is_event,
                "reminder", mail.reminder, "attachments", attachments, "receivers", new ArrayList<>());
    }

    /** A copy made from another: status 1 when done, else how it was passed on (2 or 3);
     *  status2 23 marks a forwarded copy that its user has disposed. */
    private List<Map<String, Object>> receivers(List<Copy> list) {
        List<Map<String, Object>> receivers = new ArrayList<>();
        for (Copy copy : list) {
            receivers.add(obj("status", copy.status == 1 ? 1 : copy.via, "status2", copy.via == 3 && copy.status == 2 ? 23 : 0,
                    "date", copy.date, "user", user(copy.user).name, "description", copy.description));
        }
        return receivers;
    }

    private Map<String, Object> fromTo(String date, int status, int me, String name, String description) {
        return obj("date", date, "status", status, "me", me, "name", name, "description", description.isEmpty() ? null : description);
    }

    private Map<String, Object> userJson(User user, String base) {
        return obj("id", user.id, "name", user.name, "username", user.username, "email", user.email,
                "api_key", user.api_key, "photo", user.photo != null ? base + "/files/" + user.photo : null,
                "default_photo", base + "/files/" + DEFAULT_PHOTO, "capabilities", user.capabilities,
                "role", user.role, "position", user.position, "instance", instance(user.instance), "fraction", user.fraction);
    }

    private String senderLabel(Mail mail) {
        return mail.type == 1 || mail.external_sender.isEmpty() ? user(mail.sender).name : mail.external_sender;
    }

    private void addAttachments(Mail mail, Request r, User user) throws IOException {
        for (Upload upload : r.uploads) {
            if (!upload.field.equals("attachments[]")) continue;
            Attachment attachment = new Attachment();
            attachment.file = upload.name;
            attachment.uploader = user.name;
            attachment.stored = store(upload.name, upload.data);
            mail.attachments.add(attachment);
        }
    }

    /** Keeps a file under a fresh folder of its own, so equal names never clash. */
    private String store(String name, byte[] data) throws IOException {
        String stored = UUID.randomUUID() + "/" + Path.of(name).getFileName();
        Files.createDirectories(filesDir.resolve(stored).getParent());
        Files.write(filesDir.resolve(stored), data);
        return stored;
    }

    private Copy newCopy(Mail mail, int userId, int via, Copy parent, String description, String date) {
        Copy copy = new Copy();
        copy.id = ++nextId;
        copy.mail = mail.id;
        copy.user = userId;
        copy.via = via;
        copy.from = parent != null ? parent.user : mail.sender;
        copy.parent = parent != null ? parent.id : null;
        copy.description = description;
        copy.date = date;
        copy.updated_at = date;
        return copy;
    }

    private List<Copy> children(Copy copy) {
        return copies.stream().filter(c -> c.parent != null && c.parent == copy.id).collect(Collectors.toList());
    }

    private Mail mail(int id) {
        return mails.stream().filter(m -> m.id == id).findFirst().orElse(null);
    }

    private User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private Meta instance(int id) {
        return instances.stream().filter(i -> i.id == id).findFirst().orElse(null);
    }

    private Meta code(int id) {
        return codes.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private static Map<String, Object> ok(String message) {
        return obj("status", "ok", "message", message);
    }

    private static Map<String, Object> error(String message) {
        return obj("status", "error", "message", message);
    }

    /** A mail reply with only a message: the app reads a mail without subject as not found. */
    private static Map<String, Object> message(String message) {
        return obj("message", message);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
