-- Entities for the EntityIdRedirFixer run (pages of wikipedia_pages_sample.sql): 1 -> NYC (a
-- redirect to New_York_City), 2 -> Chicago (an article), 3 -> Broken (a redirect to no page).
REPLACE INTO entities (entityID, page_id) VALUES
  (1, 11),
  (2, 20),
  (3, 40);
