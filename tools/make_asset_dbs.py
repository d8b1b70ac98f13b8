#!/usr/bin/env python3
"""Writes the asset databases the app copies on first open (src/main/assets/db/<name> for every
console database named in CollectorAppSettings.kt, plus dummy.sqlite for DUMMY apps and custom
collections) and the schema upgrade script src/main/assets/sqlupgrade/101.sql.

They hold what the code reads but never creates: the base games table (with a few sample games,
none for dummy.sqlite), PGGameValue keyed by mediaid and region, and the columns and the
quantities table that 101.sql adds after DBHandlerInitialDatabaseUpgrade has run."""
import os
import re
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SETTINGS = os.path.join(ROOT, "src/main/java/org/sydevio/retrogamecollector/model/CollectorAppSettings.kt")
ASSETS = os.path.join(ROOT, "src/main/assets")

SCHEMA = [
    "CREATE TABLE games (mediaid INTEGER, name VARCHAR, publisher VARCHAR, rating INTEGER, price INTEGER, "
    "wanted INTEGER DEFAULT 0, priceBoxed INTEGER DEFAULT 0, priceSealed INTEGER DEFAULT 0, "
    "STAT_Sealed INTEGER DEFAULT 0, releaseDate INTEGER, pid VARCHAR, pidSecondary VARCHAR, wiki VARCHAR, "
    "mediaType INTEGER DEFAULT 0)",
    "CREATE TABLE PGGameValue (mediaid INTEGER NOT NULL, priceA INTEGER, priceB INTEGER, rarity INTEGER, "
    "PriceSealed INTEGER, region INTEGER NOT NULL, PRIMARY KEY (mediaid, region))",
]

# mediaid, name, publisher, rating (rarity), loose price, boxed price, sealed price, release date
SAMPLES = [
    (1, "Castle Quest", "Sample Soft", 4, 12, 30, 90, 19860315),
    (2, "Star Runner", "Sample Soft", 6, 25, 55, 160, 19870622),
    (3, "Puzzle Blocks", "Demo Games", 2, 6, 14, 40, 19880110),
    (4, "Turbo Racing", "Demo Games", 5, 18, 42, 120, 19890905),
    (5, "Space Defender", "Example Arts", 8, 60, 140, 400, 19901201),
    (6, "Jungle Trek", "Example Arts", 3, 9, 21, 65, 19910418),
]

UPGRADE_101 = [
    "CREATE TABLE IF NOT EXISTS quantities (mediaid INTEGER, region INTEGER, item INTEGER, value INTEGER)",
    "ALTER TABLE UserGames ADD STAT_Sealed INTEGER DEFAULT 0",
    "ALTER TABLE UserGames ADD mediaType INTEGER DEFAULT 0",
    "ALTER TABLE GameInfo ADD userScore INTEGER DEFAULT 0",
    "ALTER TABLE UserGameValue ADD priceSealed INTEGER DEFAULT 0",
    "ALTER TABLE OnlineGameValue ADD priceSealed INTEGER DEFAULT 0",
    "ALTER TABLE Lists ADD tag VARCHAR",
]


def write_db(path, with_samples):
    if os.path.exists(path):
        os.remove(path)
    con = sqlite3.connect(path)
    con.execute("PRAGMA page_size = 512")
    for statement in SCHEMA:
        con.execute(statement)
    if with_samples:
        for mediaid, name, publisher, rating, loose, boxed, sealed, date in SAMPLES:
            con.execute("INSERT INTO games (mediaid, name, publisher, rating, price, priceBoxed, priceSealed, releaseDate) "
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", (mediaid, name, publisher, rating, loose, boxed, sealed, date))
            for region in (0, 1):  # NTSC, PAL
                con.execute("INSERT INTO PGGameValue (mediaid, priceA, priceB, rarity, PriceSealed, region) "
                            "VALUES (?, ?, ?, ?, ?, ?)", (mediaid, loose, boxed, rating, sealed, region))
    con.commit()
    con.execute("VACUUM")
    con.close()


def main():
    names = sorted(set(re.findall(r'"(\w+db\.sqlite)"', open(SETTINGS, encoding="utf-8").read())))
    os.makedirs(os.path.join(ASSETS, "db"), exist_ok=True)
    os.makedirs(os.path.join(ASSETS, "sqlupgrade"), exist_ok=True)
    for name in names:
        write_db(os.path.join(ASSETS, "db", name), True)
    write_db(os.path.join(ASSETS, "db", "dummy.sqlite"), False)
    with open(os.path.join(ASSETS, "sqlupgrade", "101.sql"), "w") as f:
        f.write("\n".join(UPGRADE_101) + "\n")
    print(len(names) + 1, "databases")


if __name__ == "__main__":
    main()
