-- Entities of the table store: each entity id and the Wikipedia page it stands for, as read and
-- updated by EntityIdRedirFixer.
CREATE TABLE IF NOT EXISTS entities (
  entityID INT NOT NULL PRIMARY KEY,
  page_id INT UNSIGNED NOT NULL
);
