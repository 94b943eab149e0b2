-- Columns of the stored tables: col_id_map gives each table column (page, table, column index)
-- an id; pg_col_cooccurrence lists, for each Wikipedia page, the ids of the columns that link it.
-- TableLinkNormalizer reads the columns of each instance of an ontology class from it.
CREATE TABLE IF NOT EXISTS col_id_map (
  id INT NOT NULL PRIMARY KEY,
  pg_id INT NOT NULL,
  table_id INT NOT NULL,
  col_idx INT NOT NULL,
  UNIQUE KEY col_key (pg_id, table_id, col_idx)
);
CREATE TABLE IF NOT EXISTS pg_col_cooccurrence (
  pgId INT NOT NULL,
  colId INT NOT NULL,
  PRIMARY KEY (pgId, colId)
);
