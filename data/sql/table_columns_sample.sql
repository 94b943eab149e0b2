-- Columns of the sample tables (src/test/resources/mongo/wikiTables.tables.json) and two more of
-- other tables, with the pages that they link (ids of data/table/pgTitleId.txt).
REPLACE INTO col_id_map (id, pg_id, table_id, col_idx) VALUES
  (1, 100, 1, 0),
  (2, 100, 1, 1),
  (3, 200, 1, 0),
  (4, 200, 1, 1),
  (5, 300, 1, 0),
  (6, 300, 1, 2);
REPLACE INTO pg_col_cooccurrence (pgId, colId) VALUES
  (1, 1), (1, 4), (1, 5),
  (3, 1), (3, 4),
  (14, 5),
  (2, 2), (15, 2), (15, 6), (16, 6),
  (10, 3), (12, 3);
