package net.velberio.plugins.databucket.meta;

/**
 * A table kept in the DataBucket database: the SQL that creates, upgrades, downgrades and wipes it.
 */
public interface Bucket {

    String getCreateTableSqlStatement();

    String getUpgradeSqlStatement(int versioneDa, int versioneA);

    String getDowngradeSqlStatement(int versioneDa, int versioneA);

    String getWipeDataSqlStatement();
}
