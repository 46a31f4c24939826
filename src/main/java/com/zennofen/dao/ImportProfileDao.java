package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.ImportProfile;

import java.util.List;
import java.util.Set;

/**
 * Import and export profiles of every kind: finding one by its name, and the one that fits the
 * columns of a file best.
 */
public class ImportProfileDao extends GenericDao<ImportProfile> {

	@Inject
	public ImportProfileDao() {
		super(ImportProfile.class);
	}

	/** The profile with this name, of any kind; null if there is none */
	public ImportProfile getByName(final String name) {
		final List<ImportProfile> profiles = getEntityManager()
				.createQuery("SELECT p FROM ImportProfile p WHERE p.importProfileName = :name ORDER BY p.id",
						ImportProfile.class)
				.setParameter("name", name).setMaxResults(1).getResultList();
		// With several profiles of one name the lowest id wins.
		return profiles.isEmpty() ? null : profiles.get(0);
	}

	/**
	 * The profile whose mapped columns fit the header of a file best: the most mapped columns that the
	 * header has, less those that it lacks.
	 *
	 * @param header   the column names of the file
	 * @param profiles the profiles to choose from
	 * @return the best profile; null if none maps a column of the header
	 */
	public ImportProfile getBestMatch(final List<String> header, final List<? extends ImportProfile> profiles) {
		ImportProfile best = null;
		int bestScore = 0;
		if (null == header || null == profiles) {
			return null;
		}
		for (final ImportProfile profile : profiles) {
			final Set<String> columns = profile.columns();
			int found = 0;
			for (final String column : columns) {
				// Header names are trimmed and null ones skipped; profile columns are compared
				// exactly, case included.
				if (header.stream().anyMatch(h -> null != h && h.trim().equals(column))) {
					found++;
				}
			}
			// Example: a profile maps 5 columns and the header has 3 of them: 3 - (5 - 3) = 1.
			final int score = found - (columns.size() - found);
			// The first profile with any match is taken even with a negative score. Ties keep the
			// earlier profile.
			if (found > 0 && (null == best || score > bestScore)) {
				best = profile;
				bestScore = score;
			}
		}
		return best;
	}
}
