package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.Message;

public class MessageDao extends GenericDao<Message> {

	@Inject
	public MessageDao() {
		super(Message.class);
	}
}
