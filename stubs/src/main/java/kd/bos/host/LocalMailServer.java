/*
 * Stand-in for the mail providers' IMAP servers: GreenMail on 127.0.0.1 with the data file's
 * "mailboxes" {"port" (0: any free), "users": [{"email" (the login), "password", "messages":
 * [{"from", "subject", "text", "attachments": [{"name", "content"}]}]}]}.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalMailServer {
    private static final Log logger = LogFactory.getLog(LocalMailServer.class);
    private static GreenMail running;

    /** The host's call: a port in use is logged, and the host goes on. */
    public static void startFor(JSONObject data) {
        try {
            if (data.containsKey("mailboxes")) {
                start(data.getJSONObject("mailboxes"));
            }
        } catch (Exception e) {
            logger.error("IMAP mail server not started: {}", String.valueOf(e));
        }
    }

    /** Starts (or restarts) the server with the mailboxes; answers its IMAP port. */
    public static synchronized int start(JSONObject mailboxes) throws MessagingException {
        if (running != null) {
            running.stop();
        }
        // This is plain IMAP without TLS, while public providers' servers take IMAPS on port 993,
        // so a client set to use SSL cannot connect to it.
        ServerSetup setup = new ServerSetup(mailboxes.getIntValue("port"), "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        running = new GreenMail(setup.getPort() == 0 ? setup.dynamicPort() : setup);
        running.start();
        for (JSONObject user : list(mailboxes, "users")) {
            GreenMailUser mailUser = running.setUser(user.getString("email"), user.getString("email"), user.getString("password"));
            for (JSONObject spec : list(user, "messages")) {
                MimeMessage message = new MimeMessage((Session) null);
                message.setFrom(spec.getString("from"));
                message.setRecipients(MimeMessage.RecipientType.TO, user.getString("email"));
                message.setSubject(spec.getString("subject"), "UTF-8");
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setText(spec.getString("text"), "UTF-8");
                multipart.addBodyPart(body);
                for (JSONObject file : list(spec, "attachments")) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                            file.getString("content").getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
                    part.setFileName(file.getString("name"));
                    part.setDisposition(Part.ATTACHMENT);
                    multipart.addBodyPart(part);
                }
                message.setContent(multipart);
                message.saveChanges();
                mailUser.deliver(message);
            }
        }
        return running.getImap().getPort();
    }

    private static List<JSONObject> list(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? Collections.emptyList() : array.toJavaList(JSONObject.class);
    }
}
