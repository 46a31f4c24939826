package com.zennofen.license;

import com.zennofen.database.DerbyDatabase;
import com.zennofen.domain.License;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The heartbeat of a client licence in the ZENNOFEN Server's database: a client licence serves one
 * running client at a time. The running client beats every {@value #INTERVAL_SECONDS} seconds (server
 * time); another client may take the licence over once the beats have stopped for
 * {@value #TIMEOUT_SECONDS} seconds, or at once when the holder stops.
 */
public class HeartbeatService {

	public static final int INTERVAL_SECONDS = 60;

	public static final int TIMEOUT_SECONDS = 3 * INTERVAL_SECONDS;

	private static final String TABLE = DerbyDatabase.SCHEMA + ".CLIENTHEARTBEAT";

	private static final Logger log = LoggerFactory.getLogger(HeartbeatService.class);

	private final String clientId = UUID.randomUUID().toString();

	private DerbyDatabase database;

	private License clientLicense;

	private Timer timer;

	public void setDatabase(final DerbyDatabase database) {
		this.database = database;
	}

	public void setClientLicense(final License clientLicense) {
		this.clientLicense = clientLicense;
	}

	/**
	 * Takes the client licence for this client, or beats for it if this client has it.
	 *
	 * @return false if another running client has the licence (or the database cannot be reached)
	 */
	public boolean validateClient() {
		try (Connection conn = database.getConnection()) {
			if (1 == execute(conn, "UPDATE " + TABLE + " SET CLIENTID = ?, LASTBEAT = CURRENT_TIMESTAMP WHERE SERIAL = ?"
					+ " AND (CLIENTID = ? OR LASTBEAT < {fn TIMESTAMPADD(SQL_TSI_SECOND, " + -TIMEOUT_SECONDS
					+ ", CURRENT_TIMESTAMP)})", clientId, clientLicense.getSerial(), clientId)) {
				return true;
			}
			try {
				execute(conn, "INSERT INTO " + TABLE + " VALUES (?, ?, CURRENT_TIMESTAMP)", clientLicense.getSerial(),
						clientId);
				return true;
			} catch (SQLIntegrityConstraintViolationException e) {
				log.warn("Client licence {} is in use by another client", clientLicense.getSerial());
				return false;
			}
		} catch (SQLException e) {
			log.error("Cannot check the heartbeat of client licence " + clientLicense.getSerial(), e);
			return false;
		}
	}

	private static int execute(final Connection conn, final String sql, final String... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
	}

	/** Beats for the client licence until {@link #stopService()} */
	public synchronized void startService() {
		timer = new Timer("heartbeat", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!validateClient()) {
					log.error("Client licence {} was taken over by another client", clientLicense.getSerial());
				}
			}
		}, INTERVAL_SECONDS * 1000L, INTERVAL_SECONDS * 1000L);
	}

	/** Stops beating and gives the client licence free */
	public synchronized void stopService() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		try (Connection conn = database.getConnection()) {
			execute(conn, "DELETE FROM " + TABLE + " WHERE SERIAL = ? AND CLIENTID = ?", clientLicense.getSerial(),
					clientId);
		} catch (SQLException e) {
			log.error("Cannot give client licence " + clientLicense.getSerial() + " free", e);
		}
	}
}
