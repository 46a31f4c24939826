package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.ModelVersion;

public class ModelVersionDao extends GenericDao<ModelVersion> {

	/** The id of the single model version row */
	public static final long MODEL_VERSION_ID = 1L;

	@Inject
	public ModelVersionDao() {
		super(ModelVersion.class);
	}

	/** @return the stored model version, or null when there is none */
	public ModelVersion getModelVersion() {
		return getEntityManager().find(ModelVersion.class, MODEL_VERSION_ID);
	}
}
