// Stand-in for the host platform's raw SQL access: runs the given SQL, unchanged, on the in-memory H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.host.Store;

public class DB {
    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Connection c = Store.h2();
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                // The stub reads every row into the data set before the statement and result set
                // close, so nothing stays open, whereas the platform's data set is read from the
                // database as it is iterated and must be closed by the caller.
                return AbstractDataSet.read(rs, null, 0);
            } catch (SQLException e) {
                throw new IllegalStateException(sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
    }

    /** Runs the SQL; the rows it leaves in an entity's table are that entity's records (Store.readTables). */
    public static int execute(DBRoute route, String sql, Object[] params) {
        Connection c = Store.h2();
        int n;
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                n = ps.execute() ? 0 : ps.getUpdateCount();
            } catch (SQLException e) {
                throw new IllegalStateException(sql + ": " + e.getMessage(), e);
            }
        }
        Store.readTables();
        return n;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null) >= 0;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] n = new int[paramsList.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = execute(route, sql, paramsList.get(i));
        }
        return n;
    }
}
