/*
 * Lets the current user register IMAP mailboxes, scan their inboxes and browse the mails and
 * attachment files kept from those scans. Public methods reach configs and records only of the
 * request context's current user, either through a user filter on the load or by checking the user
 * of a loaded record. A scan logs in through connect and walks every message of the read-only
 * inbox. For a message not yet recorded under that config, it collects the listed attachment
 * types, scores the mail by keywords, and stores one record plus one file row per attachment, with
 * the bytes uploaded to the file service. Storage goes through the shared load, set and save
 * helpers, which the billing pool service also calls.
 */
package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

/**
 * 邮箱发票服务: the current user's mailbox configs (er_mailconfig) over the providers
 * (er_mailprovider), IMAP login and scan with JavaMail, and the processed mails (er_mailrecord) with
 * their files (er_mailfile: attachments kept in the file service). File status: 0 not
 * pooled, 1 in the billing pool, 2 failed to pool; a mail's status: 0 none pooled, 1 some pooled.
 */
public class MailInvoiceService {
    private static final Log logger = LogFactory.getLog(MailInvoiceService.class);
    static final String PROVIDER = "er_mailprovider";
    static final String CONFIG = "er_mailconfig";
    static final String RECORD = "er_mailrecord";
    static final String FILE = "er_mailfile";
    /**
     * Attachment extensions a scan keeps, compared with the lowercased text after the last dot of
     * the decoded file name.
     */
    private static final List<String> FILE_TYPES = Arrays.asList("pdf", "ofd", "xml", "json");
    /**
     * Matched case-insensitively as substrings of the subject, the plain-text body and the sender
     * when a mail is scored.
     */
    private static final String[] KEYWORDS = {"发票", "invoice", "fapiao"};
    /**
     * Pairs of answer name and field key for toMap, so the length must stay even; record maps and
     * MailCandidateDTO are built from these same names.
     */
    private static final String[] RECORD_MAP = {"recordId", "id", "emailConfigId", "emailconfig.id", "emailAddress", "emailconfig.email",
            "subject", "subject", "sender", "sender", "receivedTime", "receivedtime", "score", "score", "status", "status"};

    public List<Map<String, Object>> listAuthorizedEmails() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Only enabled configs of the current user; the credential is loaded but left out of each
        // map.
        for (DynamicObject config : load(CONFIG, userFilter(), new QFilter("enable", "=", true))) {
            list.add(toMap(config, "configId", "id", "emailAddress", "email", "providerType", "providertype", "lastScanTime", "lastscantime"));
        }
        return list;
    }

    public List<Map<String, Object>> listProviders() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject provider : load(PROVIDER)) {
            list.add(toMap(provider, "type", "type", "name", "name", "imapHost", "imaphost", "imapPort", "imapport", "ssl", "ssl"));
        }
        return list;
    }

    /**
     * Upserts by the trimmed, lowercased address within the current user's configs, so saving the
     * same address again with other case or spaces updates that row, replaces its provider and
     * credential, and enables it again; answers the primary key read after the save.
     */
    public Long saveOrUpdateEmailConfig(String providerType, String emailAddress, String credential) {
        if (StringUtils.isAnyBlank(providerType, emailAddress, credential)) {
            throw new IllegalArgumentException(ResManager.loadKDString("providerType、emailAddress和credential不能为空。", "MailInvoiceService_0", "fi-er-business"));
        }
        // Rejected before any config is read when no provider row has this type.
        if (provider(providerType) == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未知的邮箱服务商：{0}", "MailInvoiceService_1", "fi-er-business", providerType));
        }
        String email = emailAddress.trim().toLowerCase();
        DynamicObject[] found = load(CONFIG, userFilter(), new QFilter("email", "=", email));
        DynamicObject config = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(CONFIG);
        save(set(config, "user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"),
                "email", email, "providertype", providerType, "credential", credential, "enable", true));
        return (Long) config.getPkValue();
    }

    public List<Map<String, Object>> listProcessedRecords(Long emailConfigId, Integer minScore, boolean includeFiles, boolean includePool, List<String> statusList) {
        // Each filter is added only when its argument is non-null, so all nulls list every record
        // of the current user; status values are trimmed before the in-match.
        QFilter filter = userFilter();
        if (emailConfigId != null) {
            filter.and(new QFilter("emailconfig", "=", emailConfigId));
        }
        if (minScore != null) {
            filter.and(new QFilter("score", ">=", minScore));
        }
        if (statusList != null) {
            filter.and(new QFilter("status", "in", trimmed(statusList)));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject record : load(RECORD, filter)) {
            Map<String, Object> map = toMap(record, RECORD_MAP);
            // Files are loaded for each record even when includeFiles is false, since the pool id
            // list is drawn from them.
            List<Map<String, Object>> files = fileMaps(record.getPkValue(), null);
            if (includeFiles) {
                map.put("files", files);
            }
            if (includePool) {
                // Pool ids of the record's files with nulls dropped and duplicates removed, so two
                // files pooled into one pool record give one id.
                map.put("poolIds", files.stream().map(f -> f.get("poolId")).filter(Objects::nonNull).distinct().collect(Collectors.toList()));
            }
            list.add(map);
        }
        return list;
    }

    public List<Map<String, Object>> listInvoiceFiles(Long mailRecordId, List<String> statusList) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mailRecordId, RECORD);
        // A record of another user gets the same not-found message as a missing one.
        if (record == null || !mine(record)) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮件记录不存在：{0}", "MailInvoiceService_2", "fi-er-business", String.valueOf(mailRecordId)));
        }
        return fileMaps(mailRecordId, statusList);
    }

    public void disableEmailConfig(Long configId) {
        // myConfig finds only the current user's config, so an unknown or foreign id throws
        // instead of disabling.
        save(set(myConfig(configId), "enable", false));
    }

    public void testConnectionByConfig(Long configId, String emailAddress) {
        // A null or zero configId falls back to a lookup by address, which must then be non-null;
        // the not-found message names the address as given.
        DynamicObject config = configId != null && configId != 0L ? myConfig(configId)
                : myConfig(new QFilter("email", "=", emailAddress.trim().toLowerCase()), emailAddress);
        try {
            // Only the login is tested: the store is closed at once, and a MessagingException
            // becomes a KDBizException carrying its message.
            connect(config).close();
        } catch (MessagingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public List<MailCandidateDTO> scanAllMailboxes(MailScanRequestDTO request) {
        Long configId = request.getEmailConfigId();
        // Without a configId every enabled config of the user is scanned; a given id scans just
        // that config, which was loaded without an enable filter, so the check below can reject
        // it.
        DynamicObject[] configs = configId == null
                ? load(CONFIG, userFilter(), new QFilter("enable", "=", true)) : new DynamicObject[]{myConfig(configId)};
        List<MailCandidateDTO> candidates = new ArrayList<>();
        for (DynamicObject config : configs) {
            if (!config.getBoolean("enable")) {
                throw new IllegalArgumentException(ResManager.loadKDString("邮箱配置已停用：{0}", "MailInvoiceService_4", "fi-er-business", config.getString("email")));
            }
            try (Store store = connect(config)) {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_ONLY);
                // Every inbox message is fetched on each scan; mails already recorded are answered
                // from their stored record instead of being parsed again.
                for (Message message : inbox.getMessages()) {
                    MailCandidateDTO candidate = inspect(config, inbox, message);
                    if (candidate != null) {
                        candidates.add(candidate);
                    }
                }
                inbox.close(false);
                // Reached only after the whole inbox was walked without failure, so a failed scan
                // leaves lastscantime unchanged.
                save(set(config, "lastscantime", new Date()));
            } catch (MessagingException | IOException e) {
                // With a single config, a failure aborts the scan and names the mailbox. When
                // scanning all, the failing mailbox is logged and skipped; candidates already
                // found in it stay in the list and the other mailboxes are still scanned.
                if (configId != null) {
                    throw new KDBizException(config.getString("email") + ": " + e.getMessage());
                }
                logger.warn("Mail scan of {} failed: {}", config.getString("email"), e.getMessage());
            }
        }
        return candidates;
    }

    /** The mail as a candidate from its record (recorded now when it holds invoice files), else null. */
    private MailCandidateDTO inspect(DynamicObject config, Folder inbox, Message message) throws MessagingException, IOException {
        String[] header = message.getHeader("Message-ID");
        // The Message-ID header identifies the mail; without it, the folder UID with a uid: prefix
        // is used, which needs the inbox to implement UIDFolder.
        String messageId = header != null ? header[0] : "uid:" + ((UIDFolder) inbox).getUID(message);
        // The duplicate check is per config, so the same mail seen through two configs is recorded
        // under each.
        DynamicObject[] found = load(RECORD, new QFilter("emailconfig", "=", config.getPkValue()), new QFilter("messageid", "=", messageId));
        if (found.length > 0) {
            return candidate(found[0], false);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        collect(message, files, text);
        // A mail with no kept attachment is not recorded, so it is inspected again on the next
        // scan.
        if (files.isEmpty()) {
            return null;
        }
        String subject = StringUtils.defaultString(message.getSubject());
        String sender = message.getFrom() == null ? "" : InternetAddress.toUnicodeString(message.getFrom());
        // Base 40, plus 25 for a keyword in the subject, 10 in the body text and 5 in the sender,
        // giving 40 to 80; for example, an invoice subject with a plain body and sender scores 65.
        int score = 40 + (hasKeyword(subject) ? 25 : 0) + (hasKeyword(text.toString()) ? 10 : 0) + (hasKeyword(sender) ? 5 : 0);
        // The record takes the config's user and status 0, and the received date falls back to the
        // sent date.
        DynamicObject record = save(set(BusinessDataServiceHelper.newDynamicObject(RECORD), "emailconfig", config, "user", config.get("user"),
                "messageid", messageId, "subject", subject, "sender", sender, "score", (long) score, "status", "0",
                "receivedtime", message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate()));
        // One file row per kept attachment, each uploaded under its name and stored with the
        // returned url, its extension, its byte size and status 0.
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            save(set(BusinessDataServiceHelper.newDynamicObject(FILE), "mailrecord", record, "filename", file.getKey(), "status", "0",
                    "filetype", extension(file.getKey()), "size", (long) file.getValue().length,
                    "url", FileServiceHelper.upload(file.getKey(), file.getValue())));
        }
        return candidate(record, true);
    }

    private static boolean hasKeyword(String text) {
        return Arrays.stream(KEYWORDS).anyMatch(k -> StringUtils.containsIgnoreCase(text, k));
    }

    /**
     * Walks the MIME tree depth first: multiparts recurse, a named part is kept when its extension
     * is listed, and only unnamed text parts join the body text. A named part with any other
     * extension is dropped entirely, and a later attachment with the same name replaces the
     * earlier bytes in the map.
     */
    private static void collect(Part part, Map<String, byte[]> files, StringBuilder text) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collect(multipart.getBodyPart(i), files, text);
            }
        } else if (part.getFileName() != null) {
            String name = MimeUtility.decodeText(part.getFileName());
            if (FILE_TYPES.contains(extension(name))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                part.getDataHandler().writeTo(bytes);
                files.put(name, bytes.toByteArray());
            }
        } else if (part.isMimeType("text/*")) {
            text.append(part.getContent()).append('\n');
        }
    }

    private static String extension(String name) {
        // A name with no dot gives an empty extension, which matches no kept type; "Bill.PDF"
        // gives pdf.
        return StringUtils.substringAfterLast(name, ".").toLowerCase();
    }

    private MailCandidateDTO candidate(DynamicObject record, boolean newlyFound) {
        // The record map goes through fastjson into the DTO, so values bind under the RECORD_MAP
        // answer names.
        MailCandidateDTO dto = new JSONObject(toMap(record, RECORD_MAP)).toJavaObject(MailCandidateDTO.class);
        dto.setNewlyFound(newlyFound);
        dto.setFiles(fileMaps(record.getPkValue(), null));
        return dto;
    }

    static List<Map<String, Object>> fileMaps(Object recordId, List<String> statusList) {
        // No user check of its own; a null statusList answers every file of the record.
        QFilter filter = new QFilter("mailrecord", "=", recordId);
        if (statusList != null) {
            filter.and(new QFilter("status", "in", trimmed(statusList)));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject file : load(FILE, filter)) {
            list.add(toMap(file, "fileId", "id", "fileName", "filename", "fileType", "filetype", "size", "size", "url", "url",
                    "status", "status", "poolId", "poolid", "message", "message"));
        }
        return list;
    }

    /** Logs in to the config's mailbox over IMAP with the provider's host, port and SSL. */
    private static Store connect(DynamicObject config) throws MessagingException {
        DynamicObject provider = provider(config.getString("providertype"));
        // The provider's ssl flag selects imaps, else imap; the timeout properties are keyed by
        // that protocol name, so they apply to the store opened below.
        String protocol = provider.getBoolean("ssl") ? "imaps" : "imap";
        Properties props = new Properties();
        // Values are milliseconds: 10 s to connect and 30 s for each read.
        props.put("mail." + protocol + ".connectiontimeout", "10000");
        props.put("mail." + protocol + ".timeout", "30000");
        Store store = Session.getInstance(props).getStore(protocol);
        store.connect(provider.getString("imaphost"), provider.getInt("imapport"), config.getString("email"), config.getString("credential"));
        return store;
    }

    private static DynamicObject provider(String type) {
        DynamicObject[] found = load(PROVIDER, new QFilter("type", "=", type));
        // The first row of the type, or null when none matches.
        return found.length > 0 ? found[0] : null;
    }

    private static DynamicObject myConfig(Long configId) {
        return myConfig(new QFilter("id", "=", configId), configId);
    }

    /** The current user's mailbox config that the filter picks; none throws IllegalArgumentException. */
    private static DynamicObject myConfig(QFilter filter, Object named) {
        DynamicObject[] found = load(CONFIG, userFilter(), filter);
        if (found.length == 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮箱配置不存在：{0}", "MailInvoiceService_3", "fi-er-business", String.valueOf(named)));
        }
        return found[0];
    }

    static boolean mine(DynamicObject obj) {
        return obj.getLong("user.id") == RequestContext.get().getCurrUserId();
    }

    private static QFilter userFilter() {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId());
    }

    private static List<String> trimmed(List<String> values) {
        // Trims each value before it is used in an in-filter.
        return values.stream().map(String::trim).collect(Collectors.toList());
    }

    /** The object's fields as a map, by pairs of answer name and field key. */
    private static Map<String, Object> toMap(DynamicObject obj, String... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs must come in an even number; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], obj.get(pairs[i + 1]));
        }
        return map;
    }

    /** Sets the pairs of field key and value on the object. */
    static DynamicObject set(DynamicObject obj, Object... pairs) {
        // Keys must be Strings at even positions; the object is changed in place and returned, so
        // calls nest as save(set(...)).
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    static DynamicObject save(DynamicObject obj) {
        // Saves the single object and returns it, so callers can read its primary key afterwards.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject[] load(String entity, QFilter... filters) {
        // Each entity loads only its listed fields; any entity other than provider, config and
        // record gets the file fields.
        String fields = PROVIDER.equals(entity) ? "type,name,imaphost,imapport,ssl"
                : CONFIG.equals(entity) ? "user,email,providertype,credential,enable,lastscantime"
                : RECORD.equals(entity) ? "emailconfig,user,messageid,subject,sender,receivedtime,score,status"
                : "mailrecord,filename,filetype,size,url,status,poolid,message";
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }
}
