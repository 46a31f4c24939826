package com.zennofen.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * The version of the database model; its single row is kept in step with the schema migrations.
 */
@Entity
public class ModelVersion {

	/** The model version that this program reads and writes: the version of the newest migration */
	public static final Long CURRENT_VERSION = 1L;

	@Id
	private long id;

	private Long version;

	public void setId(final long id) {
		this.id = id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(final Long version) {
		this.version = version;
	}
}
