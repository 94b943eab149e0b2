-- Words-to-concepts trie (W2CSQLTrie, W2CSQLDataAccess, W2CTrieBuilder, TestTrie).
-- Texts are UTF-8 bytes, so surfaces are case sensitive; edges are lowercased tokens.
CREATE TABLE IF NOT EXISTS w2ctrie_edge_map (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value VARBINARY(255) NOT NULL,
  UNIQUE KEY edge_value (value)
);

-- Surface forms: every case variant of a surface has its own id.
CREATE TABLE IF NOT EXISTS w2ctrie_surface_forms_map (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value VARBINARY(255) NOT NULL,
  UNIQUE KEY surface_value (value)
);

-- Copy of the surface forms that TestTrie checks its input against.
CREATE TABLE IF NOT EXISTS w2ctrie_surface_forms_map_test (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  value VARBINARY(255) NOT NULL,
  UNIQUE KEY surface_value (value)
);

-- Link probabilities of a surface to a concept (page id): _c with the surface's case, _nc over
-- the lowercased surface; denom_* are the numbers of links the probabilities are taken over.
CREATE TABLE IF NOT EXISTS w2ctrie_internal_url_candidate (
  surface_id INT NOT NULL,
  concept_id INT NOT NULL,
  prob_c DOUBLE NULL,
  prob_nc DOUBLE NULL,
  denom_c INT NULL,
  denom_nc INT NULL,
  PRIMARY KEY (surface_id, concept_id)
);

CREATE TABLE IF NOT EXISTS w2ctrie_external_url_candidate (
  surface_id INT NOT NULL,
  concept_id INT NOT NULL,
  prob_c DOUBLE NULL,
  prob_nc DOUBLE NULL,
  denom_c INT NULL,
  denom_nc INT NULL,
  PRIMARY KEY (surface_id, concept_id)
);

-- Per surface: distinct candidate concepts (internal or external) and internal links.
CREATE TABLE IF NOT EXISTS w2ctrie_surface_count (
  surface_id INT NOT NULL PRIMARY KEY,
  num_concepts INT NOT NULL,
  num_links BIGINT NOT NULL
);

-- The surface table under the name CandidateFactory hands to W2CSQLTrieSerializer.
CREATE OR REPLACE VIEW surface_map AS SELECT id, value FROM w2ctrie_surface_forms_map;
