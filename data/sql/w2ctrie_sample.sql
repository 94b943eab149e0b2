-- A small words-to-concepts data set for the trie runs and tests (loaded by bin/mysql-setup).
REPLACE INTO page (page_id, page_namespace, page_title, page_is_redirect) VALUES
  (21, 0, 'Chicago_Bulls', 0),
  (22, 0, 'Chicago_(band)', 0),
  (60, 0, 'Paris', 0),
  (61, 0, 'Paris_Hilton', 0),
  (62, 0, 'Paris,_Texas', 0),
  (70, 0, 'New_York_(state)', 0),
  (80, 0, 'Barack_Obama', 0),
  (90, 0, 'Illinois', 0),
  (95, 0, 'Northwestern_University', 0),
  (96, 0, 'Evanston,_Illinois', 0),
  (100, 0, 'United_States', 0),
  (101, 0, 'Eiffel_Tower', 0);

REPLACE INTO w2ctrie_edge_map (id, value) VALUES
  (1, 'chicago'), (2, 'new'), (3, 'york'), (4, 'city'), (5, 'paris'), (6, 'hilton'),
  (7, 'barack'), (8, 'obama'), (9, 'illinois'), (10, 'northwestern'), (11, 'university'),
  (12, 'evanston'), (13, 'united'), (14, 'states'), (15, 'eiffel'), (16, 'tower'), (17, 'bulls'),
  (18, 'nyc');

REPLACE INTO w2ctrie_surface_forms_map (id, value) VALUES
  (1, 'Chicago'), (2, 'chicago'), (3, 'New York'), (4, 'new york'), (5, 'New York City'),
  (6, 'Paris'), (7, 'Paris Hilton'), (8, 'Barack Obama'), (9, 'Obama'), (10, 'Illinois'),
  (11, 'Northwestern University'), (12, 'Evanston'), (13, 'United States'), (14, 'Eiffel Tower'),
  (15, 'Chicago Bulls'), (16, 'NYC');

REPLACE INTO w2ctrie_surface_forms_map_test SELECT id, value FROM w2ctrie_surface_forms_map;

REPLACE INTO w2ctrie_internal_url_candidate (surface_id, concept_id, prob_c, prob_nc, denom_c, denom_nc) VALUES
  (1, 20, 0.85, 0.80, 1000, 1100), (1, 22, 0.10, 0.12, 1000, 1100),
  (2, 20, 0.60, 0.80, 100, 1100), (2, 22, 0.30, 0.12, 100, 1100),
  (3, 10, 0.70, 0.68, 2000, 2100), (3, 70, 0.28, 0.30, 2000, 2100),
  (4, 10, 0.50, 0.68, 100, 2100), (4, 70, 0.45, 0.30, 100, 2100),
  (5, 10, 0.98, 0.98, 500, 505),
  (6, 60, 0.90, 0.88, 800, 820), (6, 62, 0.05, 0.06, 800, 820), (6, 61, 0.03, 0.04, 800, 820),
  (7, 61, 0.99, 0.99, 150, 150),
  (8, 80, 1.00, 1.00, 300, 300),
  (9, 80, 0.95, 0.95, 200, 210),
  (10, 90, 0.97, 0.97, 400, 400),
  (11, 95, 0.99, 0.99, 120, 120),
  (12, 96, 0.96, 0.96, 90, 90),
  (13, 100, 0.99, 0.99, 5000, 5000),
  (14, 101, 1.00, 1.00, 60, 60),
  (15, 21, 0.99, 0.99, 80, 80),
  (16, 10, 0.95, 0.95, 300, 300);

REPLACE INTO w2ctrie_external_url_candidate (surface_id, concept_id, prob_c, prob_nc, denom_c, denom_nc) VALUES
  (1, 20, 0.90, 0.88, 3000, 3300), (1, 22, 0.05, 0.06, 3000, 3300),
  (3, 10, 0.80, 0.78, 6000, 6200), (3, 70, 0.15, 0.17, 6000, 6200),
  (6, 61, 0.55, 0.56, 4000, 4100), (6, 60, 0.40, 0.41, 4000, 4100),
  (7, 61, 0.98, 0.98, 900, 910);

REPLACE INTO w2ctrie_surface_count (surface_id, num_concepts, num_links)
  SELECT s.id,
    (SELECT COUNT(DISTINCT u.concept_id) FROM
      (SELECT surface_id, concept_id FROM w2ctrie_internal_url_candidate
       UNION SELECT surface_id, concept_id FROM w2ctrie_external_url_candidate) u
     WHERE u.surface_id = s.id),
    (SELECT COALESCE(MAX(i.denom_c), 0) FROM w2ctrie_internal_url_candidate i WHERE i.surface_id = s.id)
  FROM w2ctrie_surface_forms_map s;
