-- Wikipedia pages and redirects in the MediaWiki layout, as read by GeneralUtils
-- (title/id maps, redirect resolution) and WikiTableUtils. Titles use underscores.
CREATE TABLE IF NOT EXISTS page (
  page_id INT UNSIGNED NOT NULL PRIMARY KEY,
  page_namespace INT NOT NULL DEFAULT 0,
  page_title VARBINARY(255) NOT NULL,
  page_is_redirect TINYINT(1) NOT NULL DEFAULT 0,
  UNIQUE KEY name_title (page_namespace, page_title)
);

CREATE TABLE IF NOT EXISTS redirect (
  rd_from INT UNSIGNED NOT NULL PRIMARY KEY,
  rd_namespace INT NOT NULL DEFAULT 0,
  rd_title VARBINARY(255) NOT NULL,
  KEY rd_ns_title (rd_namespace, rd_title)
);
