/*
 * Holds one mail's header and writes it to a fixed binary layout, then reads it back from the same
 * layout. The first eight flags, replied through bodyPartial, share one byte. A header is built
 * empty, for a folder, from another header it then refers back to, or from a parsed mail. For a
 * parsed mail the folder, date, subject, first recipient list and attachment presence are copied
 * in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Header of one mail (store 2, record id headerId); the body is the DeviceHolder in store 3 under messageId.
 */
public final class MailRecord extends StreamRecord {
	/**
	 * Both ids stay -1 until set; getItemKey and isEqualTo use headerId.
	 */
	public int headerId = -1;
	public int messageId = -1;
	/** 1 inbox, 2 outbox, 4 drafts, 5 sent; -1 never stored. */
	public short folderId;
	/** 2 reply, 3 forward, 5 reply all. */
	public byte type;
	/** Header id of the mail this one replies to or forwards, -1 none. */
	public int referenceId = -1;
	public byte referenceType;
	public boolean replied, forwarded, unread, hasAttachments, outbound, flagged, processing;
	/**
	 * serialize does not write these four, so deserialize leaves them as the object already held
	 * them.
	 */
	public boolean bodyPartial, pendingDelete, loading, needsSave;
	public Date date = new Date();
	public Date sendDate;
	public String to = "";
	public String subject = "";
	public byte state;
	public short status;
	public int conversationId = -1;
	public short uid;

	public MailRecord() {
	}

	public MailRecord(short folderId) {
		this.folderId = folderId;
	}

	/** A new header based on src, e.g. for a reply: it refers back to src. */
	public MailRecord(MailRecord src) {
		folderId = src.folderId;
		type = src.type;
		// This takes the source's own headerId, not its referenceId, so the new header points at
		// src itself.
		referenceId = src.headerId;
		referenceType = 1;
		unread = src.unread;
		hasAttachments = src.hasAttachments;
		// The same Date objects are shared with src, not copied.
		date = src.date;
		sendDate = src.sendDate;
		to = src.to;
		subject = src.subject;
		conversationId = src.conversationId;
	}

	public MailRecord(DeviceHolder mail, int messageId, int headerId) {
		this.messageId = messageId;
		this.headerId = headerId;
		folderId = new ItemInfo(mail).getStatus();
		unread = mail.isUnread();
		if (mail.getDate() != null) date = mail.getDate();
		// A parsed mail's send date is always its received date.
		sendDate = date;
		if (mail.getSubject() != null) subject = mail.getSubject();
		StringBuffer sb = new StringBuffer();
		// Recipients of list 0 are joined with "; "; for example, a@x and b@y give "a@x; b@y".
		for (int i = 0; i < mail.getAddressCount(0); i++) {
			if (i > 0) sb.append("; ");
			sb.append(mail.getRecipient(0, i).getAddress());
		}
		to = sb.toString();
		hasAttachments = mail.getAttachmentList() != null && mail.getAttachmentList().size() > 0;
		// The body length is doubled as a size estimate. With a full size of 5000 and a
		// 2000-character body, 4000 < 5000 marks it partial. A null body counts as 0.
		bodyPartial = mail.isMultipart() && mail.getBodyInfo().getFullSize() > (mail.getBody() == null ? 0 : mail.getBody().length() << 1);
	}

	public TransferSession getItemKey() {
		return new TransferSession(headerId, folderId, -1, (short) 256);
	}

	public void serialize(DataOutputStream out) throws IOException {
		out.writeInt(headerId);
		out.writeInt(messageId);
		out.writeShort(folderId);
		out.writeByte(type);
		out.writeInt(referenceId);
		out.writeByte(referenceType);
		// For example, an unread flagged mail gives 4 | 32 = 36.
		int bits = (replied ? 1 : 0) | (forwarded ? 2 : 0) | (unread ? 4 : 0) | (hasAttachments ? 8 : 0)
				| (outbound ? 16 : 0) | (flagged ? 32 : 0) | (processing ? 64 : 0) | (bodyPartial ? 128 : 0);
		out.writeByte(bits);
		out.writeLong(date.getTime());
		// -1 stands for a missing send date; deserialize turns it back into null.
		out.writeLong(sendDate == null ? -1 : sendDate.getTime());
		// writeUTF cannot take null, so null text is written as "".
		out.writeUTF(to == null ? "" : to);
		out.writeUTF(subject == null ? "" : subject);
		out.writeByte(state);
		out.writeShort(status);
		out.writeInt(conversationId);
		out.writeShort(uid);
	}

	/**
	 * Fields must be read in exactly the order serialize writes them, or every later field is
	 * misread.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		headerId = in.readInt();
		messageId = in.readInt();
		folderId = in.readShort();
		type = in.readByte();
		referenceId = in.readInt();
		referenceType = in.readByte();
		// The mask gives 0 to 255, so the flags are tested on an unsigned byte.
		int bits = in.readByte() & 0xFF;
		replied = (bits & 1) != 0;
		forwarded = (bits & 2) != 0;
		unread = (bits & 4) != 0;
		hasAttachments = (bits & 8) != 0;
		outbound = (bits & 16) != 0;
		flagged = (bits & 32) != 0;
		processing = (bits & 64) != 0;
		bodyPartial = (bits & 128) != 0;
		date = new Date(in.readLong());
		long sent = in.readLong();
		sendDate = sent == -1 ? null : new Date(sent);
		to = in.readUTF();
		subject = in.readUTF();
		state = in.readByte();
		status = in.readShort();
		conversationId = in.readInt();
		uid = in.readShort();
	}

	public String asString() {
		return headerId + ":" + subject;
	}

	/**
	 * Two headers are equal when their headerIds match; no other field is compared.
	 */
	public boolean isEqualTo(Streamable other) {
		return other instanceof MailRecord && ((MailRecord) other).headerId == headerId;
	}
}
