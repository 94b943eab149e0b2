-- A few pages and redirects for the runs: NYC -> New_York_City, The_Big_Apple -> NYC (chain),
-- Loop_A <-> Loop_B (loop), Broken -> Missing_page (target absent), Talk page in namespace 1.
REPLACE INTO page (page_id, page_namespace, page_title, page_is_redirect) VALUES
  (10, 0, 'New_York_City', 0),
  (11, 0, 'NYC', 1),
  (12, 0, 'The_Big_Apple', 1),
  (20, 0, 'Chicago', 0),
  (30, 0, 'Loop_A', 1),
  (31, 0, 'Loop_B', 1),
  (40, 0, 'Broken', 1),
  (50, 1, 'Chicago', 0);
REPLACE INTO redirect (rd_from, rd_namespace, rd_title) VALUES
  (11, 0, 'New_York_City'),
  (12, 0, 'NYC'),
  (30, 0, 'Loop_B'),
  (31, 0, 'Loop_A'),
  (40, 0, 'Missing_page');
