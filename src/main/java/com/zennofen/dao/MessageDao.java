package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.Message;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.views.MessageView;

public class MessageDao extends GenericDao<Message> {

	@Inject
	public MessageDao() {
		super(Message.class);
	}

	/** All messages, shown in the language; read anew on each {@link DomainObjectListProvider#getList()} */
	public DomainObjectListProvider<MessageView> getAllAsViewForLanguage(final String language) {
		return () -> findAll().stream().map(m -> new MessageView(m, language)).toList();
	}
}
