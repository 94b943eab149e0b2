-- Links to the gold titles of the sample table mentions (data/table/mongo): Paris from 8 pages,
-- Lyon from 3, Seine from 1, Marseille from none; the talk page link (namespace 1) is not counted.
REPLACE INTO pagelinks (pl_from, pl_namespace, pl_title) VALUES
  (100, 0, 'Paris'), (200, 0, 'Paris'), (300, 0, 'Paris'), (400, 0, 'Paris'),
  (500, 0, 'Paris'), (600, 0, 'Paris'), (700, 0, 'Paris'), (800, 0, 'Paris'),
  (100, 0, 'Lyon'), (200, 0, 'Lyon'), (300, 0, 'Lyon'),
  (200, 0, 'Seine'),
  (100, 1, 'Marseille');
