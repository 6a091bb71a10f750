/*
 * Stand-in for the mail providers' IMAP servers: GreenMail on 127.0.0.1 with the data file's
 * "mailboxes" {"port" (0: any free), "users": [{"email" (the login), "password", "messages":
 * [{"from", "subject", "text", "attachments": [{"name", "content"}]}]}]}.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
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
        if (data.containsKey("mailboxes")) {
            try {
                start(data.getJSONObject("mailboxes"));
            } catch (Exception e) {
                logger.error("IMAP mail server not started: {}", String.valueOf(e));
            }
        }
    }

    /** Starts (or restarts) the server with the mailboxes; answers its IMAP port. */
    public static synchronized int start(JSONObject mailboxes) throws MessagingException {
        if (running != null) {
            running.stop();
        }
        ServerSetup setup = new ServerSetup(mailboxes.getIntValue("port"), "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        running = new GreenMail(setup.getPort() == 0 ? setup.dynamicPort() : setup);
        running.start();
        Session session = Session.getInstance(new Properties());
        for (Object u : mailboxes.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            GreenMailUser mailUser = running.setUser(user.getString("email"), user.getString("email"), user.getString("password"));
            for (Object m : list(user, "messages")) {
                mailUser.deliver(message(session, user.getString("email"), (JSONObject) m));
            }
        }
        int port = running.getImap().getPort();
        logger.info("IMAP mail server on 127.0.0.1:{}", port);
        return port;
    }

    private static MimeMessage message(Session session, String to, JSONObject spec) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(spec.getString("from"));
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(spec.getString("subject"), "UTF-8");
        message.setSentDate(new Date());
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(spec.getString("text"), "UTF-8");
        multipart.addBodyPart(body);
        for (Object a : list(spec, "attachments")) {
            JSONObject attachment = (JSONObject) a;
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    attachment.getString("content").getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
            part.setFileName(attachment.getString("name"));
            part.setDisposition(Part.ATTACHMENT);
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        message.saveChanges();
        return message;
    }

    private static JSONArray list(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key) : new JSONArray();
    }
}
