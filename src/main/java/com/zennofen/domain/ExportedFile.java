package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * A file that a batch was exported to: its name, its content as exported, and where it was saved
 * (no path until it is saved).
 */
@Entity
@Table(name = "EXPORTEDFILE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "FILE_KIND", length = 31)
@DiscriminatorValue("FILE")
public class ExportedFile extends AbstractModelObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 255)
	private String name;

	@Column(length = 1024)
	private String path;

	@Lob
	private byte[] content;

	private LocalDateTime creDtTm;

	public long getId() {
		return id;
	}

	/** The file name under which the file is offered for saving */
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		firePropertyChange("name", this.name, this.name = name);
	}

	/** Where the file was saved, or null */
	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		firePropertyChange("path", this.path, this.path = path);
	}

	/** The saved file's location as a file URL, or null where the file has not been saved */
	public URL getUrl() {
		if (null == path || path.isBlank()) {
			return null;
		}
		try {
			return Paths.get(path).toUri().toURL();
		} catch (InvalidPathException | MalformedURLException e) {
			return null;
		}
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(final byte[] content) {
		firePropertyChange("content", this.content, this.content = content);
	}

	/** When the file was created */
	public LocalDateTime getCreDtTm() {
		return creDtTm;
	}

	public void setCreDtTm(final LocalDateTime creDtTm) {
		firePropertyChange("creDtTm", this.creDtTm, this.creDtTm = creDtTm);
	}

	@Override
	public String toString() {
		return String.valueOf(name);
	}
}
