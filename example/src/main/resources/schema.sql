-- Tables of the items screen (items.jsp) in the database test:
--   mariadb test < example/src/main/resources/schema.sql
-- item_category: the master list of categories (MasterLoader, rule "category")
CREATE TABLE IF NOT EXISTS item_category (
  code VARCHAR(2) NOT NULL PRIMARY KEY,
  name VARCHAR(20) NOT NULL
);
INSERT IGNORE INTO item_category (code, name) VALUES ('01', '食品'), ('02', '雑貨'), ('03', '衣料');
-- items: one row per item; version counts the changes (a change of a stale version is refused)
CREATE TABLE IF NOT EXISTS items (
  code VARCHAR(10) NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  price DECIMAL(9,0),
  sale_date DATE,
  category VARCHAR(2),
  version INT NOT NULL DEFAULT 1
);
