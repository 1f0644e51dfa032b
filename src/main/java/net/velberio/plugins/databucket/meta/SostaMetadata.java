/*
 * Defines the SQLite table "Soste" that stores parking sessions: its column names, the full column
 * list and the CREATE TABLE text handed out through the Bucket methods. No upgrade or downgrade
 * SQL is given for any version pair, and wiping deletes rows while keeping the table.
 */
package net.velberio.plugins.databucket.meta;

public final class SostaMetadata implements Bucket {

    public static final String TABLE_NAME = "Soste";

    public static final String FIELD_RIF_VENDITA = "rifVendita";
    public static final String FIELD_DATA_ORA_FINE_SOSTA = "dataFine";
    public static final String FIELD_DATA_ORA_INIZIO_SOSTA = "dataInizio";
    public static final String FIELD_VETTORE = "vettore";
    public static final String FIELD_TARGA = "targa";
    public static final String FIELD_IMPORTO = "importo";
    public static final String FIELD_CODICE_PARCHEGGIO = "codiceParcheggio";
    public static final String FIELD_CODICE_STALLO = "codiceStallo";
    public static final String FIELD_PARCHEGGIO = "parcheggio";
    public static final String FIELD_MINUTI = "minuti";
    public static final String FIELD_MINUTI_PAGATI = "minutiPagati";
    public static final String FIELD_PROLUNGABILE = "prolungabile";
    public static final String FIELD_COMUNE = "comune";
    public static final String FIELD_TESSERA = "tessera";
    public static final String FIELD_GUIDACCOUNT = "guidAccount";
    public static final String FIELD_AMBIENTE = "ambiente";

    /**
     * Holds each column name once, in the same order as the columns in CREATION except that
     * ambiente and vettore are swapped at the end.
     */
    public final static String[] ALL_FIELDS = new String[] {
            FIELD_CODICE_PARCHEGGIO,
            FIELD_CODICE_STALLO,
            FIELD_COMUNE,
            FIELD_DATA_ORA_FINE_SOSTA,
            FIELD_DATA_ORA_INIZIO_SOSTA,
            FIELD_GUIDACCOUNT,
            FIELD_IMPORTO,
            FIELD_MINUTI,
            FIELD_MINUTI_PAGATI,
            FIELD_PARCHEGGIO,
            FIELD_PROLUNGABILE,
            FIELD_RIF_VENDITA,
            FIELD_TARGA,
            FIELD_TESSERA,
            FIELD_AMBIENTE,
            FIELD_VETTORE
    };

    /**
     * Placeholders bind by position, so the type list and the argument list must change together;
     * here importo is FLOAT, minuti, minutiPagati and prolungabile are NUMERIC, rifVendita is TEXT
     * PRIMARY KEY NOT NULL, and every other column is TEXT. The primary key lets each rifVendita
     * be held by at most one row and forbids a null one.
     */
    static final String CREATION = String.format("CREATE TABLE '%s' ('%s' TEXT, '%s' TEXT, '%s' TEXT, '%s' TEXT, '%s' TEXT, '%s' TEXT," +
            " '%s' FLOAT, '%s' NUMERIC, '%s' NUMERIC, '%s' TEXT, '%s' NUMERIC, '%s' TEXT PRIMARY KEY NOT NULL, " +
            "'%s' TEXT, '%s' TEXT, '%s' TEXT, '%s' TEXT)",
            TABLE_NAME,
            FIELD_CODICE_PARCHEGGIO,
            FIELD_CODICE_STALLO,
            FIELD_COMUNE,
            FIELD_DATA_ORA_FINE_SOSTA,
            FIELD_DATA_ORA_INIZIO_SOSTA,
            FIELD_GUIDACCOUNT,
            FIELD_IMPORTO,
            FIELD_MINUTI,
            FIELD_MINUTI_PAGATI,
            FIELD_PARCHEGGIO,
            FIELD_PROLUNGABILE,
            FIELD_RIF_VENDITA,
            FIELD_TARGA,
            FIELD_TESSERA,
            FIELD_VETTORE,
            FIELD_AMBIENTE
    );

    @Override
    public String getCreateTableSqlStatement() {
        return CREATION;
    }

    @Override
    public String getUpgradeSqlStatement(final int versioneDa, final int versioneA) {
        // Null for every version pair, so callers get no migration statement.
        return null;
    }

    @Override
    public String getDowngradeSqlStatement(final int versioneDa, final int versioneA) {
        return null;
    }

    @Override
    public String getWipeDataSqlStatement() {
        return String.format("DELETE FROM %s", TABLE_NAME);
    }
}
