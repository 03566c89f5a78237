/*
 * A mutable challenge record. Ids and message use plain setters. The two payload setters keep
 * exactly one payload form, clearing the other and setting payloadType.
 */
package com.jalvedex.social;

/**
 * A challenge sent to or accepted from another user. Payload type 0 is a string payload, 1 a
 * binary one; the type follows the setter used last.
 */
public class PPYSocialChallengeRecord {
	private int recordID;
	private int challengeDefinitionID;
	private int senderUserID;
	private int receiverUserID;
	private String message;
	/**
	 * Defaults to 0, so a fresh record reports a string payload whose value is null.
	 */
	private int payloadType;
	private String payload;
	private byte[] payloadBinary;

	public int getRecordID() {
		return recordID;
	}

	public void setRecordID(int recordID) {
		this.recordID = recordID;
	}

	public int getChallengeDefinitionID() {
		return challengeDefinitionID;
	}

	public void setChallengeDefinitionID(int challengeDefinitionID) {
		this.challengeDefinitionID = challengeDefinitionID;
	}

	public int getSenderUserID() {
		return senderUserID;
	}

	public void setSenderUserID(int senderUserID) {
		this.senderUserID = senderUserID;
	}

	public int getReceiverUserID() {
		return receiverUserID;
	}

	public void setReceiverUserID(int receiverUserID) {
		this.receiverUserID = receiverUserID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
		// Clearing the other form keeps the payload fields consistent with payloadType.
		this.payloadBinary = null;
		this.payloadType = 0;
	}

	public byte[] getPayloadBinary() {
		return payloadBinary;
	}

	public void setPayloadBinary(byte[] payloadBinary) {
		this.payloadBinary = payloadBinary;
		// Example: setPayload("x") followed by setPayloadBinary(bytes) leaves payload null and
		// payloadType 1.
		this.payload = null;
		this.payloadType = 1;
	}
}
