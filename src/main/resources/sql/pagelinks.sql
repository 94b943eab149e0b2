-- Links between Wikipedia pages in the MediaWiki layout: page pl_from links the title pl_title
-- (underscores for spaces) of namespace pl_namespace. TableWikifier's links histogram counts the
-- links to each gold title.
CREATE TABLE IF NOT EXISTS pagelinks (
  pl_from INT UNSIGNED NOT NULL,
  pl_namespace INT NOT NULL DEFAULT 0,
  pl_title VARBINARY(255) NOT NULL,
  PRIMARY KEY (pl_from, pl_namespace, pl_title),
  KEY pl_namespace (pl_namespace, pl_title)
);
