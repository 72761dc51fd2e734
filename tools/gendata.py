#!/usr/bin/env python3
"""Builds the sample data from the readable tables below, in the form DatabaseProvider reads:
src/main/res/raw/busdata2 and busstr2_{e,t,s} (gzip of a SQLite file whose first 2048 bytes are
AES-encrypted with the MD5 of the signing certificate tools/signing-cert.der), and the timetable
ZIPs data_{e,t,s}. It also builds stubs/server/update.zip, the newer data that the stand-in
server offers to AutoCheck. Run: python3 tools/gendata.py (needs the openssl command)."""
import gzip, hashlib, io, os, sqlite3, subprocess, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
KEY = hashlib.md5(open(os.path.join(ROOT, 'tools/signing-cert.der'), 'rb').read()).hexdigest()
LANGS = 'ets'

# Big areas and areas: id, (English, Traditional Chinese, Simplified Chinese)[, big area]
BIGAREAS = [(1, ('Harbour District', '海港區', '海港区')), (2, ('North District', '北區', '北区'))]
AREAS = [(1, ('Central', '中環', '中环'), 1), (2, ('Market', '街市', '街市'), 1),
         (3, ('Park', '公園', '公园'), 2), (4, ('Airport', '機場', '机场'), 2),
         (5, ('Station', '車站', '车站'), 1)]
# Stops: id, name, road, latitude, longitude, stop group, area. Stops 2, 3 and 7 lie within 250 m
# of 22.3000,114.1700; 3 and 7 are the two ends of Market Street, one stop group (the interchange).
STOPS = [
    (1, ('Central Terminus', '中環總站', '中环总站'), ('Pier Road', '碼頭道', '码头道'), 22.2900, 114.1600, 101, 1),
    (2, ('Harbour Road', '港灣道', '港湾道'), ('Harbour Road', '港灣道', '港湾道'), 22.2985, 114.1690, 102, 1),
    (3, ('Market Street (East)', '街市街(東)', '街市街(东)'), ('Market Street', '街市街', '街市街'), 22.3000, 114.1700, 103, 2),
    (4, ('Park Gate', '公園門', '公园门'), ('Park Avenue', '公園道', '公园道'), 22.3050, 114.1750, 104, 3),
    (5, ('University', '大學', '大学'), ('College Road', '書院道', '书院道'), 22.3100, 114.1800, 105, 3),
    (6, ('Station Square', '車站廣場', '车站广场'), ('Station Road', '車站路', '车站路'), 22.3000, 114.1600, 106, 5),
    (7, ('Market Street (West)', '街市街(西)', '街市街(西)'), ('Market Street', '街市街', '街市街'), 22.3008, 114.1694, 103, 2),
    (8, ('Hospital', '醫院', '医院'), ('Hospital Road', '醫院道', '医院道'), 22.2950, 114.1800, 108, 2),
    (9, ('Airport', '機場', '机场'), ('Airport Road', '機場路', '机场路'), 22.2900, 114.1900, 109, 4),
]
# Routes: id, company, code, fare, minutes, km, stops of direction 1, stops of direction 2
# (a leading N marks a night route; index 4 of a 5-character code is its suffix letter)
ROUTES = [
    (1, 0, '1', 5.0, 30, 6, [1, 2, 3, 4, 5], [5, 4, 3, 2, 1]),
    (2, 0, '2', 7.5, 40, 8, [6, 7, 8, 9], [9, 8, 7, 6]),
    (3, 1, 'N1', 9.0, 25, 7, [9, 8, 3, 2, 1], []),
    (4, 1, '10  P', 6.0, 25, 5, [6, 2, 4, 5], [5, 4, 2, 6]),
]
# Extra route of the newer data (stubs/server/update.zip)
UPDATE_ROUTES = [(5, 0, '3', 4.0, 15, 3, [6, 3, 8], [8, 3, 6])]
TIMETABLE = {'e': 'Mon-Fri: 06:00-23:00, every 10 min\nSat, Sun: 07:00-22:00, every 15 min\n',
             't': '星期一至五: 06:00-23:00, 每10分鐘\n星期六、日: 07:00-22:00, 每15分鐘\n',
             's': '星期一至五: 06:00-23:00, 每10分钟\n星期六、日: 07:00-22:00, 每15分钟\n'}


def sqlite_file(build):
    fd, path = tempfile.mkstemp(suffix='.db'); os.close(fd); os.remove(path)
    con = sqlite3.connect(path); build(con); con.commit(); con.close()
    data = open(path, 'rb').read(); os.remove(path)
    return data


def scramble(db):
    """gzip(AES(first 2048 bytes) + rest), as DatabaseProvider unpacks it"""
    enc = subprocess.run(['openssl', 'enc', '-aes-128-ecb', '-K', KEY], input=db[:2048],
                         capture_output=True, check=True).stdout
    assert len(enc) == 2064
    return gzip.compress(enc + db[2048:], mtime=0)


def busdata(routes):
    def build(con):
        con.execute('CREATE TABLE r (_id INTEGER PRIMARY KEY, d INTEGER, r TEXT, f INTEGER, t INTEGER,'
                    ' f2 INTEGER, t2 INTEGER, n REAL, a REAL, tm INTEGER, ln REAL)')
        con.execute('CREATE TABLE s (_id INTEGER PRIMARY KEY, r INTEGER, b INTEGER, s INTEGER, n INTEGER,'
                    ' nc REAL, ac REAL)')
        sid = 0
        for rid, d, code, fare, tm, ln, go, back in routes:
            back2 = back or go
            con.execute('INSERT INTO r VALUES (?,?,?,?,?,?,?,?,?,?,?)',
                        (rid, d, code, go[0], go[-1], back2[0], back2[-1], 0, fare, tm, ln))
            for b, stops in ((1, go), (2, back)):
                for seq, stop in enumerate(stops, 1):
                    # the section fare falls by a step after the first half of the route
                    ac = fare if seq <= len(stops) // 2 + 1 else round(fare * 0.6, 1)
                    sid += 1
                    con.execute('INSERT INTO s VALUES (?,?,?,?,?,?,?)', (sid, rid, b, seq, stop, round(ac / 2, 1), ac))
    return build


def busstr(lang):
    i = LANGS.index(lang)
    def build(con):
        con.execute('CREATE TABLE n (_id INTEGER PRIMARY KEY, n TEXT, r TEXT, t REAL, g REAL, s INTEGER, a INTEGER)')
        con.execute('CREATE TABLE a (_id INTEGER PRIMARY KEY, n TEXT, b INTEGER)')
        con.execute('CREATE TABLE b (_id INTEGER PRIMARY KEY, n TEXT)')
        for sid, nm, rd, lat, lng, group, area in STOPS:
            con.execute('INSERT INTO n VALUES (?,?,?,?,?,?,?)', (sid, nm[i], rd[i], lat, lng, group, area))
        for aid, nm, big in AREAS:
            con.execute('INSERT INTO a VALUES (?,?,?)', (aid, nm[i], big))
        for bid, nm in BIGAREAS:
            con.execute('INSERT INTO b VALUES (?,?)', (bid, nm[i]))
    return build


def timetables(lang, routes, date):
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for rid, d, code, *_ in routes:
            # the first entry's date is the data date (Utility.getInternalDatabaseDate)
            z.writestr(zipfile.ZipInfo('%d_%s.txt' % (d, code), date_time=date + (0, 0, 0)), TIMETABLE[lang])
    return out.getvalue()


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def main():
    raw = 'src/main/res/raw/'
    write(raw + 'busdata2', scramble(sqlite_file(busdata(ROUTES))))
    for lang in LANGS:
        write(raw + 'busstr2_' + lang, scramble(sqlite_file(busstr(lang))))
        write(raw + 'data_' + lang + '.zip', timetables(lang, ROUTES, (2026, 11, 1)))
    newer = ROUTES + UPDATE_ROUTES
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_STORED) as z:
        z.writestr('busdata2.db', scramble(sqlite_file(busdata(newer))))
        for lang in LANGS:
            z.writestr('busstr2_%s.db' % lang, scramble(sqlite_file(busstr(lang))))
            z.writestr('data_%s.zip' % lang, timetables(lang, newer, (2026, 12, 1)))
    write('stubs/server/update.zip', out.getvalue())


if __name__ == '__main__':
    main()
