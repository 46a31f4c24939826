/*
 * Wraps one message for the message list in the language fixed at construction; every getter reads
 * the message again on each call, so nothing is cached and nothing can be edited through the view.
 */
package com.zennofen.views;

import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.Message;

import java.time.LocalDate;

/**
 * A custom message as the message list shows it, in one language.
 */
public class MessageView extends AbstractModelObject {

	private final Message message;
	private final String language;

	public MessageView(final Message message, final String language) {
		this.message = message;
		this.language = language;
	}

	public Message getMessage() {
		return message;
	}

	public LocalDate getDate() {
		return message.getDate();
	}

	public String getSubject() {
		return message.getLocalizedSubject(language);
	}

	public boolean isMsgRead() {
		return message.isMsgRead();
	}
}
