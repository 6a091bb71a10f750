package kd.fi.er.business.mailinvoice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

/**
 * 邮箱发票服务: the current user's mailbox configs over the provider definitions (data), IMAP login
 * and scan with JavaMail, and the processed mail records (er_mailrecord) with their files
 * (er_mailfile). File status: 0 not converted, 1 in the billing pool, 2 conversion failed; record
 * status: 0 nothing converted, 1 partly converted, 2 all converted.
 */
public class MailInvoiceService {
    private static final Log logger = LogFactory.getLog(MailInvoiceService.class);
    static final String PROVIDER = "er_mailprovider";
    static final String CONFIG = "er_mailconfig";
    static final String RECORD = "er_mailrecord";
    static final String FILE = "er_mailfile";
    private static final List<String> FILE_TYPES = Arrays.asList("pdf", "ofd", "xml", "json");
    private static final String[] KEYWORDS = {"发票", "invoice", "fapiao"};
    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>]+");

    public List<Map<String, Object>> listAuthorizedEmails() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject config : load(CONFIG, userFilter(), new QFilter("enable", "=", true))) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("configId", config.getPkValue());
            map.put("emailAddress", config.getString("email"));
            map.put("providerType", config.getString("providertype"));
            DynamicObject provider = provider(config.getString("providertype"));
            map.put("providerName", provider == null ? null : provider.getString("name"));
            map.put("lastScanTime", config.getDate("lastscantime"));
            list.add(map);
        }
        return list;
    }

    public List<Map<String, Object>> listProviders() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject provider : load(PROVIDER)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", provider.getString("type"));
            map.put("name", provider.getString("name"));
            map.put("imapHost", provider.getString("imaphost"));
            map.put("imapPort", provider.getLong("imapport"));
            map.put("ssl", provider.getBoolean("ssl"));
            list.add(map);
        }
        return list;
    }

    public Long saveOrUpdateEmailConfig(String providerType, String emailAddress, String credential) {
        if (StringUtils.isAnyBlank(providerType, emailAddress, credential)) {
            throw new IllegalArgumentException(ResManager.loadKDString("providerType、emailAddress和credential不能为空。", "MailInvoiceService_0", "fi-er-business"));
        }
        if (provider(providerType) == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未知的邮箱服务商：{0}", "MailInvoiceService_1", "fi-er-business", providerType));
        }
        String email = emailAddress.trim().toLowerCase();
        DynamicObject[] found = load(CONFIG, userFilter(), new QFilter("email", "=", email));
        DynamicObject config = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(CONFIG);
        config.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        config.set("email", email);
        config.set("providertype", providerType);
        config.set("credential", credential);
        config.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{config});
        return (Long) config.getPkValue();
    }

    public List<Map<String, Object>> listProcessedRecords(Long emailConfigId, Integer minScore, boolean includeFiles, boolean includePool, List<String> statusList) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(userFilter());
        if (emailConfigId != null) {
            filters.add(new QFilter("emailconfig", "=", emailConfigId));
        }
        if (minScore != null) {
            filters.add(new QFilter("score", ">=", minScore));
        }
        if (statusList != null) {
            filters.add(new QFilter("status", "in", statusList.stream().map(String::trim).collect(Collectors.toList())));
        }
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(load(RECORD, filters.toArray(new QFilter[0]))));
        records.sort(Comparator.comparing((DynamicObject r) -> r.getDate("receivedtime"), Comparator.nullsLast(Comparator.reverseOrder())));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject record : records) {
            Map<String, Object> map = recordMap(record);
            List<Map<String, Object>> files = fileMaps(record.getPkValue(), null);
            if (includeFiles) {
                map.put("files", files);
            }
            if (includePool) {
                map.put("poolIds", files.stream().map(f -> f.get("poolId")).filter(Objects::nonNull)
                        .distinct().collect(Collectors.toList()));
            }
            list.add(map);
        }
        return list;
    }

    public List<Map<String, Object>> listInvoiceFiles(Long mailRecordId, List<String> statusList) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mailRecordId, RECORD);
        if (record == null || !mine(record)) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮件记录不存在：{0}", "MailInvoiceService_2", "fi-er-business", String.valueOf(mailRecordId)));
        }
        return fileMaps(mailRecordId, statusList);
    }

    public void disableEmailConfig(Long configId) {
        DynamicObject config = myConfig(configId);
        config.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    public void testConnectionByConfig(Long configId, String emailAddress) {
        DynamicObject config;
        if (configId != null && configId != 0L) {
            config = myConfig(configId);
        } else {
            DynamicObject[] found = load(CONFIG, userFilter(), new QFilter("email", "=", emailAddress.trim().toLowerCase()));
            if (found.length == 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("邮箱未配置：{0}", "MailInvoiceService_3", "fi-er-business", emailAddress));
            }
            config = found[0];
        }
        try {
            connect(config).close();
        } catch (MessagingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public List<MailCandidateDTO> scanAllMailboxes(MailScanRequestDTO request) {
        Long configId = request.getEmailConfigId();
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
                for (Message message : inbox.getMessages()) {
                    MailCandidateDTO candidate = inspect(config, inbox, message);
                    if (candidate != null) {
                        candidates.add(candidate);
                    }
                }
                inbox.close(false);
                config.set("lastscantime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{config});
            } catch (MessagingException | IOException e) {
                if (configId != null) {
                    throw new KDBizException(config.getString("email") + ": " + e.getMessage());
                }
                logger.warn("Mail scan of {} failed: {}", config.getString("email"), e.getMessage());
            }
        }
        return candidates;
    }

    /** The mail as a candidate from its record (recorded now when it holds invoice files or links), else null. */
    private MailCandidateDTO inspect(DynamicObject config, Folder inbox, Message message) throws MessagingException, IOException {
        String messageId = message.getHeader("Message-ID") != null ? message.getHeader("Message-ID")[0]
                : "uid:" + ((UIDFolder) inbox).getUID(message);
        DynamicObject[] found = load(RECORD, new QFilter("emailconfig", "=", config.getPkValue()), new QFilter("messageid", "=", messageId));
        if (found.length > 0) {
            return candidate(found[0], false);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        collect(message, files, text);
        Set<String> links = new LinkedHashSet<>();
        for (Matcher m = LINK.matcher(text); m.find(); ) {
            if (FILE_TYPES.contains(extension(m.group().replaceAll("[?#].*", ""))) || hasKeyword(m.group())) {
                links.add(m.group());
            }
        }
        if (files.isEmpty() && links.isEmpty()) {
            return null;
        }
        String subject = StringUtils.defaultString(message.getSubject());
        String sender = message.getFrom() == null ? "" : InternetAddress.toUnicodeString(message.getFrom());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("emailconfig", config);
        record.set("user", config.get("user"));
        record.set("messageid", messageId);
        record.set("subject", subject);
        record.set("sender", sender);
        record.set("receivedtime", message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate());
        record.set("score", (long) score(subject, sender, text.toString(), !files.isEmpty(), !links.isEmpty()));
        record.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[]{record});
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            DynamicObject row = fileRow(record, file.getKey(), extension(file.getKey()));
            row.set("size", (long) file.getValue().length);
            row.set("content", Base64.getEncoder().encodeToString(file.getValue()));
            rows.add(row);
        }
        for (String link : links) {
            DynamicObject row = fileRow(record, StringUtils.substringAfterLast(link.replaceAll("[?#].*", ""), "/"), "link");
            row.set("url", link);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return candidate(record, true);
    }

    /** How much the mail looks like an invoice mail, 0 to 100. */
    private static int score(String subject, String sender, String body, boolean hasFiles, boolean hasLinks) {
        return (hasFiles ? 40 : 0) + (hasLinks ? 20 : 0) + (hasKeyword(subject) ? 25 : 0)
                + (hasKeyword(body) ? 10 : 0) + (hasKeyword(sender) ? 5 : 0);
    }

    private static boolean hasKeyword(String text) {
        return Arrays.stream(KEYWORDS).anyMatch(k -> StringUtils.containsIgnoreCase(text, k));
    }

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
        return StringUtils.substringAfterLast(name, ".").toLowerCase();
    }

    private static DynamicObject fileRow(DynamicObject record, String name, String type) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FILE);
        row.set("mailrecord", record);
        row.set("filename", name);
        row.set("filetype", type);
        row.set("status", "0");
        return row;
    }

    private MailCandidateDTO candidate(DynamicObject record, boolean newlyFound) {
        MailCandidateDTO dto = new MailCandidateDTO();
        dto.setRecordId((Long) record.getPkValue());
        dto.setEmailConfigId(record.getLong("emailconfig.id"));
        dto.setEmailAddress(record.getString("emailconfig.email"));
        dto.setSubject(record.getString("subject"));
        dto.setSender(record.getString("sender"));
        dto.setReceivedTime(record.getDate("receivedtime"));
        dto.setScore(record.getInt("score"));
        dto.setNewlyFound(newlyFound);
        dto.setFiles(fileMaps(record.getPkValue(), null));
        return dto;
    }

    private static Map<String, Object> recordMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("recordId", record.getPkValue());
        map.put("emailConfigId", record.getLong("emailconfig.id"));
        map.put("emailAddress", record.getString("emailconfig.email"));
        map.put("subject", record.getString("subject"));
        map.put("sender", record.getString("sender"));
        map.put("receivedTime", record.getDate("receivedtime"));
        map.put("score", record.getLong("score"));
        map.put("status", record.getString("status"));
        return map;
    }

    static List<Map<String, Object>> fileMaps(Object recordId, List<String> statusList) {
        QFilter filter = new QFilter("mailrecord", "=", recordId);
        if (statusList != null) {
            filter.and(new QFilter("status", "in", statusList.stream().map(String::trim).collect(Collectors.toList())));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject file : load(FILE, filter)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("fileId", file.getPkValue());
            map.put("fileName", file.getString("filename"));
            map.put("fileType", file.getString("filetype"));
            map.put("size", file.get("size"));
            map.put("url", file.getString("url"));
            map.put("status", file.getString("status"));
            map.put("poolId", file.get("poolid"));
            map.put("message", file.getString("message"));
            list.add(map);
        }
        return list;
    }

    /** Logs in to the config's mailbox over IMAP with the provider's host, port and SSL. */
    private static Store connect(DynamicObject config) throws MessagingException {
        DynamicObject provider = provider(config.getString("providertype"));
        if (provider == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未知的邮箱服务商：{0}", "MailInvoiceService_1", "fi-er-business", config.getString("providertype")));
        }
        String protocol = provider.getBoolean("ssl") ? "imaps" : "imap";
        Properties props = new Properties();
        props.put("mail." + protocol + ".connectiontimeout", "10000");
        props.put("mail." + protocol + ".timeout", "30000");
        Store store = Session.getInstance(props).getStore(protocol);
        store.connect(provider.getString("imaphost"), provider.getInt("imapport"), config.getString("email"), config.getString("credential"));
        return store;
    }

    private static DynamicObject provider(String type) {
        DynamicObject[] found = load(PROVIDER, new QFilter("type", "=", type));
        return found.length > 0 ? found[0] : null;
    }

    private static DynamicObject myConfig(Long configId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, CONFIG);
        if (config == null || !mine(config)) {
            throw new IllegalArgumentException(ResManager.loadKDString("邮箱配置不存在：{0}", "MailInvoiceService_5", "fi-er-business", String.valueOf(configId)));
        }
        return config;
    }

    static boolean mine(DynamicObject obj) {
        return obj.getLong("user.id") == RequestContext.get().getCurrUserId();
    }

    private static QFilter userFilter() {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId());
    }

    static DynamicObject[] load(String entity, QFilter... filters) {
        String fields = PROVIDER.equals(entity) ? "type,name,imaphost,imapport,ssl"
                : CONFIG.equals(entity) ? "user,email,providertype,credential,enable,lastscantime"
                : RECORD.equals(entity) ? "emailconfig,user,messageid,subject,sender,receivedtime,score,status"
                : "mailrecord,filename,filetype,size,content,url,status,poolid,message";
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }
}
