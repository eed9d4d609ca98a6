#!/usr/bin/env python3
# Stand-in for the app's backend server, for local runs and tests.
# Python 3.11 standard library only. All state lives in memory, seeded from seed.json at start;
# creates/updates/deletes are kept until the process ends. Written from the app's own callers
# (data/network/ApiService.kt and the code that reads each response).
#
#   python3 stubs/server.py [--port 82] [--seed stubs/seed.json] [--model stubs/model.onnx]
#
# It speaks HTTPS with the self-signed certificate of tls/server.pem (key included, made for these
# host names); the test JVM trusts it through tls/truststore.p12 (password changeit, pom.xml).
#
# Every route answers the same whatever the Host header, so app.harvest.example,
# dev.harvest.example, app.harvest-server.example and dev.harvest-server.example can all point
# here (see stubs/hosts for -Djdk.net.hosts.file).
import argparse
import datetime
import hashlib
import io
import json
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

# JSON keys of the app's Gson classes (data/network/*Dto.kt, LoginResponse, RegisterResponseData).
USER_FIELDS = "id username fullname fcba afdeling gangcode level position idkaryawan status fccompanycode photo".split()
REGISTER_FIELDS = ("id username fullname email phone fcba afdeling gangcode level position idkaryawan photo "
                   "created_at updated_at").split()
TPH_FIELDS = "id notph fieldcode ancakno fcba afdeling location typetph status ha bjr notes tahuntanam".split()
PANEN_FIELDS = ("id nodokumen tanggal kode_karyawan nama_karyawan nama_karyawan_kerani kode_karyawan_kerani fcba "
                "afdeling tph fieldcode output brondol status_harvesting noancak mentah overripe busuk busuk2 "
                "buahkecil parteno parteno50plus tangkaipanjang alasbrondol kemandoran location id_device card_id "
                "local_image_path images status_tph no_spb created_by fcba_destination afdeling_destination "
                "output_ai").split()
PANEN_COUNTS = "output mentah overripe busuk busuk2 buahkecil parteno parteno50plus brondol tangkaipanjang output_ai".split()
PANEN_INPUT = set(PANEN_COUNTS) | set(("nodokumen tanggal kode_karyawan kode_karyawan_kerani noancak tph fieldcode "
                                       "afdeling fcba alasbrondol kemandoran location id_device card_id "
                                       "fcba_destination afdeling_destination").split())
PENG_FIELDS = ("id nopengangkutan nospb nodokumen tanggal kode_karyawan_kerani nama_karyawan_kerani "
               "kode_karyawan_driver nama_karyawan_driver tkbm1 nama_tkbm1 tkbm2 nama_tkbm2 tkbm3 nama_tkbm3 "
               "tkbm4 nama_tkbm4 tkbm5 nama_tkbm5 type_pengangkutan kode_kendaraan nama_kendaraan fcba "
               "pabrik_tujuan afdeling totaljanjang output janjangnormal brondolan mentah abnormal "
               "busuk_parteno50 etd eta status_pengangkutan flag tph fieldcode fcba_destination "
               "afdeling_destination fieldcodedestination no_pol").split()
PENG_NUMS = "totaljanjang output janjangnormal brondolan mentah abnormal busuk_parteno50".split()
PENG_INPUT = set(PENG_NUMS) | set(("nopengangkutan nospb nodokumen tanggal kode_karyawan_kerani kode_karyawan_driver "
                                   "tkbm1 tkbm2 tkbm3 tkbm4 tkbm5 type_pengangkutan kode_kendaraan afdeling fcba "
                                   "pabrik_tujuan etd eta card_id tph fieldcode fcba_destination afdeling_destination "
                                   "section_destination fieldcodedestination").split())
ABSEN_FIELDS = ("id tanggal time_in time_out location_in location_out kode_karyawan_mandor namamandor kode_karyawan "
                "namakaryawan pengancakan attendance_type exception_case no_ba_exca fcba section gang attendance "
                "mandays status_attendance fcba_destination section_destination kemandoran image id_device "
                "mac_address total_late_time go_home_early deleted_at").split()
ABSEN_INPUT = set(ABSEN_FIELDS) - {"id", "namamandor", "namakaryawan", "image", "deleted_at"}

# ---------------------------------------------------------------- small helpers
def blank(v):
    return v is None or str(v).strip() == "" or str(v).strip().lower() == "null"

def txt(v):
    return "" if blank(v) else str(v).strip()

def num(v):
    """Number from JSON or form text; None when missing or not numeric."""
    if isinstance(v, bool) or blank(v):
        return None
    try:
        f = float(str(v).strip().replace(",", "."))
    except ValueError:
        return None
    return int(f) if f.is_integer() else f

def num_str(v):
    n = num(v)
    return None if n is None else str(n)

def norm_date(v):
    """yyyy-MM-dd from 'yyyy-MM-dd[ HH:mm:ss]', 'dd/MM/yyyy' or 'dd-MM-yyyy'; other text unchanged."""
    s = txt(v)
    for fmt, part in (("%Y-%m-%d", s[:10]), ("%d/%m/%Y", s[:10]), ("%d-%m-%Y", s[:10])):
        try:
            return datetime.datetime.strptime(part, fmt).strftime("%Y-%m-%d")
        except ValueError:
            pass
    return s

def norm_afd(v):
    """'AFD01', 'Afd 1', '01' and '1' all give '1' (the app sends raw and cleaned variants)."""
    s = txt(v).upper()
    for word in ("AFDELING", "AFD", "SECTION", "SEC"):
        s = s.replace(word, "")
    s = re.sub(r"[^A-Z0-9]", "", s)
    return s.lstrip("0") or ("0" if s else "")

def qval(q, *names):
    """First non-blank query value among names; 'ALL'/'Semua' count as no filter."""
    for n in names:
        v = txt(q.get(n))
        if v and v.upper() not in ("ALL", "SEMUA"):
            return v
    return ""

def filt(rows, q, eq=(), afd=None, date=None):
    """eq: (query names, row key) exact, case-insensitive; afd: (query names, row key) afdeling
    compare after norm_afd; date: row key filtered by tanggal [.. tanggal_end] (or a yyyy-MM month)."""
    out = []
    for r in rows:
        keep = all(not qval(q, *names) or txt(r.get(key)).lower() == qval(q, *names).lower() for names, key in eq)
        if keep and afd:
            wanted = {norm_afd(q.get(n)) for n in afd[0] if qval(q, n)}
            keep = not wanted or norm_afd(r.get(afd[1])) in wanted
        if keep and date:
            d, start, end = norm_date(r.get(date)), qval(q, "tanggal"), qval(q, "tanggal_end")
            if start and end:
                keep = norm_date(start) <= d <= norm_date(end)
            elif start:
                keep = d.startswith(start) if len(start) == 7 else d == norm_date(start)
            elif end:
                keep = d <= norm_date(end)
        if keep:
            out.append(r)
    return out

def now_str():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")

def png(width, height, seed):
    """A small valid PNG (solid tone with a lighter disc) so BitmapFactory can decode it."""
    h = hashlib.sha1(seed.encode()).digest()
    bg, fg = (60 + h[0] % 120, 60 + h[1] % 120, 60 + h[2] % 120), (230, 200 + h[3] % 50, 120 + h[4] % 100)
    cx, cy, rad = width / 2, height / 2, min(width, height) / 3
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(fg if (x - cx) ** 2 + (y - cy) ** 2 < rad * rad else bg)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))

def fake_apk(version):
    """A few KB zip standing in for the release package served by the update check."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_STORED) as z:
        z.writestr("META-INF/VERSION", "version=%s\n" % version)
        z.writestr("assets/placeholder.bin", hashlib.sha256(version.encode()).digest() * 128)
    return buf.getvalue()

def version_tuple(v):
    return tuple(int(x) for x in re.findall(r"\d+", txt(v))) or (0,)

def parse_multipart(body, ctype):
    """Returns (fields {name: text}, files {name: (filename, content type, bytes)})."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        raise ValueError("multipart without boundary")
    fields, files = {}, {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            k, _, v = line.partition(":")
            if k.strip():
                headers[k.strip().lower()] = v.strip()
        disp = headers.get("content-disposition", "")
        name = re.search(r'\bname="([^"]*)"', disp)
        if not name:
            continue
        filename = re.search(r'filename="([^"]*)"', disp)
        if filename:
            files[name.group(1)] = (filename.group(1), headers.get("content-type", "application/octet-stream"), data)
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files

class ApiError(Exception):
    def __init__(self, status, message, errors=None):
        super().__init__(message)
        self.status, self.message, self.errors = status, message, errors

def require(data, names):
    missing = {n: ["The %s field is required." % n] for n in names if blank(data.get(n))}
    if missing:
        raise ApiError(422, "Data tidak lengkap: " + ", ".join(missing), missing)

# ---------------------------------------------------------------- state
class State:
    def __init__(self, seed_path, model_path, port):
        self.lock = threading.RLock()
        self.model_path, self.port = model_path, port
        with open(seed_path, encoding="utf-8") as f:
            seed = self.expand_dates(json.load(f))
        self.tables = {k: [dict(r) for r in seed.get(k, [])] for k in
                       ("business_units", "sections", "fields", "users", "employees", "vehicles", "tphs", "maps",
                        "panens", "pengangkutans", "absensis")}
        self.seq = {t: max((int(r.get("id") or 0) for r in rows), default=0) for t, rows in self.tables.items()}
        self.app_update = seed.get("app_update", {})
        self.tokens = {}  # token -> username
        self.files = {}  # path below storage/ -> (content type, bytes)
        stamp = now_str()
        for r in self.tables["users"]:
            r.setdefault("created_at", stamp)
            r.setdefault("updated_at", stamp)
        for table, key in (("users", "photo"), ("panens", "images"), ("absensis", "image")):
            for r in self.tables[table]:
                path = txt(r.get(key))
                if path.startswith("storage/"):
                    self.files[path[len("storage/"):]] = ("image/png", png(96, 96, path))
        name = txt(self.app_update.get("file_name")) or "app-release.apk"
        self.files["app/" + name] = ("application/vnd.android.package-archive",
                                     fake_apk(txt(self.app_update.get("latest_version"))))

    @staticmethod
    def expand_dates(obj):
        """'{today}', '{today-1}', '{today+2:%d%m%y}' -> dates relative to the start day."""
        today = datetime.date.today()

        def repl(m):
            day = today + datetime.timedelta(days=int(m.group(1) or 0))
            return day.strftime(m.group(2) or "%Y-%m-%d")
        if isinstance(obj, dict):
            return {k: State.expand_dates(v) for k, v in obj.items()}
        if isinstance(obj, list):
            return [State.expand_dates(v) for v in obj]
        if isinstance(obj, str):
            return re.sub(r"\{today([+-]\d+)?(?::([^}]*))?\}", repl, obj)
        return obj

    def next_id(self, table):
        """Ids are never reused, even after a delete."""
        self.seq[table] += 1
        return self.seq[table]

    def find(self, table, rid):
        for r in self.tables[table]:
            if int(r.get("id") or 0) == rid:
                return r
        raise ApiError(404, "Data dengan id %d tidak ditemukan" % rid)

    def user(self, username):
        return next((u for u in self.tables["users"] if u["username"].lower() == username.lower()), None)

    def name_of(self, code):
        code = txt(code).lower()
        if not code:
            return None
        for e in self.tables["employees"]:
            if txt(e.get("fccode")).lower() == code:
                return e.get("fcname")
        for u in self.tables["users"]:
            if txt(u.get("idkaryawan")).lower() == code:
                return u.get("fullname")
        return None

    def save_upload(self, folder, stem, upload):
        filename, ctype, data = upload
        if not data:
            return None
        ext = os.path.splitext(filename)[1].lower() or ".jpg"
        path = "%s/%s-%s%s" % (folder, re.sub(r"[^A-Za-z0-9]+", "_", stem).strip("_") or "file",
                               secrets.token_hex(4), ext)
        self.files[path] = (ctype if ctype.startswith("image/") else "image/jpeg", data)
        return "storage/" + path

    # ----- projections to the app's DTO shapes
    @staticmethod
    def user_dto(u, fields=USER_FIELDS):
        return {k: u.get(k) for k in fields}

    def panen_dto(self, r):
        d = {k: r.get(k) for k in PANEN_FIELDS}
        for k in PANEN_COUNTS:
            d[k] = num_str(r.get(k)) if k == "output_ai" else (num_str(r.get(k)) or "0")
        d["nama_karyawan"] = self.name_of(r.get("kode_karyawan"))
        d["nama_karyawan_kerani"] = self.name_of(r.get("kode_karyawan_kerani"))
        d["status_harvesting"] = "Synced"
        d["local_image_path"] = None
        d.update({k: v for k, v in self.transport_status(r).items() if k in ("status_tph", "no_spb")})
        return d

    def transport_status(self, r):
        """Joins a harvest document with its transport rows: BELUM / SELESAI / SELISIH."""
        doc = txt(r.get("nodokumen")).lower()
        rows = [p for p in self.tables["pengangkutans"] if txt(p.get("nodokumen")).lower() == doc]
        carried = sum(num(p.get("totaljanjang")) or 0 for p in rows)
        harvested = num(r.get("output")) or 0
        status = "BELUM" if not rows else ("SELESAI" if carried == harvested else "SELISIH")
        spb = next((txt(p.get("nospb")) for p in rows if txt(p.get("nospb"))), None)
        nopeng = next((txt(p.get("nopengangkutan")) for p in rows if txt(p.get("nopengangkutan"))), None)
        return {"status": status, "status_tph": status, "no_spb": spb, "nospb": spb,
                "nopengangkutan": nopeng, "janjang_angkut": str(num(carried) or 0)}

    def report_row(self, r):
        """Report rows are read as untyped maps, so numbers go out as text ("id": "12", not 12.0)."""
        d = self.panen_dto(r)
        d.update(self.transport_status(r))
        d["section"] = r.get("afdeling")
        del d["local_image_path"], d["status_harvesting"]
        return {k: num_str(v) if isinstance(v, (int, float)) else v for k, v in d.items()}

    def peng_dto(self, r):
        d = {k: r.get(k) for k in PENG_FIELDS}
        for k in PENG_NUMS:
            d[k] = num_str(r.get(k))
        d["type_pengangkutan"] = num(r.get("type_pengangkutan"))
        for code_key, name_key in [("kode_karyawan_kerani", "nama_karyawan_kerani"),
                                   ("kode_karyawan_driver", "nama_karyawan_driver")] + \
                [("tkbm%d" % i, "nama_tkbm%d" % i) for i in range(1, 6)]:
            d[name_key] = self.name_of(r.get(code_key))
        veh = next((v for v in self.tables["vehicles"]
                    if txt(v.get("fccode")).lower() == txt(r.get("kode_kendaraan")).lower()), {})
        d["nama_kendaraan"], d["no_pol"] = veh.get("fcname"), veh.get("registrationno")
        d["status_pengangkutan"] = "SELESAI" if txt(r.get("nospb")) else "OK"
        d["flag"] = "1"
        return d

    def absen_dto(self, r):
        d = {k: r.get(k) for k in ABSEN_FIELDS}
        d["mandays"] = None if num(r.get("mandays")) is None else float(num(r.get("mandays")))
        d["namakaryawan"] = self.name_of(r.get("kode_karyawan"))
        d["namamandor"] = self.name_of(r.get("kode_karyawan_mandor"))
        return d

    @staticmethod
    def tph_dto(r):
        d = {k: r.get(k) for k in TPH_FIELDS}
        d["ha"], d["bjr"] = num(r.get("ha")), num(r.get("bjr"))
        return d

# ---------------------------------------------------------------- handlers
def ok(data, message="OK", status=200, **extra):
    return status, dict({"success": True, "message": message, "data": data}, **extra)

def paged(rows, q, message):
    """Whole list unless the caller sends page (and optionally per_page)."""
    if not qval(q, "page"):
        return ok(rows, message)
    page, per = max(1, int(num(q["page"]) or 1)), max(1, int(num(q.get("per_page")) or 100))
    last = max(1, -(-len(rows) // per))
    return ok(rows[(page - 1) * per: page * per], message, current_page=page, last_page=last, per_page=per,
              total=len(rows))

def h_login(st, req):
    b = req.json()
    require(b, ["username", "password"])
    u = st.user(txt(b["username"]))
    if not u or u.get("password") != b["password"]:
        return 401, {"message": "Username atau password salah", "token": None, "user": None}
    if txt(u.get("status")).upper() != "Y":
        return 403, {"message": "Akun tidak aktif", "token": None, "user": None}
    st.seq["tokens"] = st.seq.get("tokens", 0) + 1
    token = "%d|%s" % (st.seq["tokens"], secrets.token_urlsafe(30))
    st.tokens[token] = u["username"]
    return 200, {"message": "Login berhasil", "token": token, "user": st.user_dto(u)}

def h_logout(st, req):
    st.tokens.pop(req.token, None)
    return ok(None, "Logout berhasil")

def h_register(st, req):
    b, files = req.form()
    require(b, ["username", "password", "fullname", "level"])
    if st.user(txt(b["username"])):
        raise ApiError(422, "Username sudah digunakan", {"username": ["The username has already been taken."]})
    upload = files.get("photo") or next(iter(files.values()), None)
    stamp = now_str()
    fcba = txt(b.get("fcba"))
    bu = next((x for x in st.tables["business_units"] if txt(x.get("fccode")).lower() == fcba.lower()), {})
    u = {k: txt(b.get(k)) for k in "fullname email phone fcba afdeling gangcode position idkaryawan".split()}
    u.update(id=st.next_id("users"), username=txt(b["username"]), password=b["password"],
             level=txt(b["level"]).upper(), status="Y", fccompanycode=bu.get("fccompanycode"),
             photo=st.save_upload("photos", txt(b["username"]), upload) if upload else None,
             created_at=stamp, updated_at=stamp)
    st.tables["users"].append(u)
    return ok(st.user_dto(u, REGISTER_FIELDS), "Registrasi berhasil", 201)

def h_change_password(st, req):
    b = req.json()
    require(b, ["current_password", "new_password"])
    if req.user.get("password") != b["current_password"]:
        raise ApiError(422, "Password saat ini salah", {"current_password": ["Password saat ini salah"]})
    req.user["password"], req.user["updated_at"] = b["new_password"], now_str()
    return ok(None, "Password berhasil diubah")

def employees(st, q):
    """fccode is either an employee code or a business-unit code (employees of that estate)."""
    code = qval(q, "fccode").lower()
    rows = [e for e in st.tables["employees"]
            if not code or code in (txt(e.get("fccode")).lower(), txt(e.get("fcba")).lower())]
    return filt(rows, q, eq=[(("kode_karyawan", "nik"), "fccode"), (("fcba",), "fcba"),
                             (("gangcode", "kemandoran", "gang"), "gangcode")],
                afd=(("afdeling", "section", "sectionname"), "sectionname"))

def h_karyawans(st, req):
    return ok([dict(e) for e in employees(st, req.q)], "Data karyawan")

def h_karyawans_kemandoran(st, req):
    rows = [dict(e, kemandoran=e.get("gangcode")) for e in employees(st, req.q) if txt(e.get("gangcode"))]
    return ok(rows, "Data karyawan per kemandoran")

def h_users(st, req):
    rows = filt(st.tables["users"], req.q, eq=[(("fcba",), "fcba"), (("level",), "level"),
                                               (("gangcode", "kemandoran"), "gangcode")],
                afd=(("afdeling", "section"), "afdeling"))
    return ok([st.user_dto(u) for u in rows], "Data user")

def h_master(table, eq, afd=None, label=""):
    def handler(st, req):
        return ok([dict(r) for r in filt(st.tables[table], req.q, eq=eq, afd=afd)], label)
    return handler

def h_maps(st, req):
    rows = filt(st.tables["maps"], req.q, eq=[(("fcba",), "fcba"), (("type", "jenis"), "type"), (("field",), "field")],
                afd=(("afdeling", "afd", "section"), "afd"))
    return ok([dict(r) for r in rows], "Data peta")

def h_report(st, req):
    rows = filt(st.tables["panens"], req.q, eq=[(("fcba",), "fcba"), (("kemandoran",), "kemandoran"),
                                                (("kode_karyawan",), "kode_karyawan")],
                afd=(("afdeling", "section"), "afdeling"), date="tanggal")
    return ok([st.report_row(r) for r in rows], "Laporan hasil panen")

def h_tph_list(st, req):
    rows = filt(st.tables["tphs"], req.q, eq=[(("fcba",), "fcba"), (("fieldcode",), "fieldcode"), (("notph",), "notph")],
                afd=(("afdeling", "section"), "afdeling"))
    return paged([st.tph_dto(r) for r in rows], req.q, "Data TPH")

def tph_key(r):
    return tuple(txt(r.get(k)).lower() for k in ("fcba", "fieldcode", "notph")) + (norm_afd(r.get("afdeling")),)

def tph_insert(st, req, b):
    require(b, ["notph", "fieldcode", "fcba", "afdeling"])
    if any(tph_key(r) == tph_key(b) for r in st.tables["tphs"]):
        raise ApiError(422, "TPH %s blok %s sudah terdaftar" % (b["notph"], b["fieldcode"]))
    r = {k: b.get(k) for k in TPH_FIELDS if k != "id"}
    r.update(id=st.next_id("tphs"), created_by=txt(b.get("createdby")) or req.user["username"], created_at=now_str())
    st.tables["tphs"].append(r)
    return st.tph_dto(r)

def h_tph_create(st, req):
    return ok(tph_insert(st, req, req.json()), "TPH berhasil disimpan", 201)

def h_tph_bulk(st, req):
    """Batch create (list body): every row is checked before any is stored."""
    try:
        rows = json.loads(req.body.decode("utf-8") or "[]")
    except (ValueError, UnicodeDecodeError):
        raise ApiError(400, "Body JSON tidak valid")
    if not isinstance(rows, list) or not all(isinstance(b, dict) for b in rows):
        raise ApiError(400, "Body JSON harus berupa array objek")
    keys = [tph_key(b) for b in rows]
    for b in rows:
        require(b, ["notph", "fieldcode", "fcba", "afdeling"])
    if len(set(keys)) < len(keys) or any(tph_key(r) in keys for r in st.tables["tphs"]):
        raise ApiError(422, "TPH sudah terdaftar")
    return ok([tph_insert(st, req, b) for b in rows], "TPH berhasil disimpan", 201)

def h_tph_update(st, req, rid):
    r = st.find("tphs", rid)
    b = req.json()
    changed = dict(r, **{k: v for k, v in b.items() if k in TPH_FIELDS and k != "id"})
    if any(o is not r and tph_key(o) == tph_key(changed) for o in st.tables["tphs"]):
        raise ApiError(422, "TPH %s blok %s sudah terdaftar" % (changed.get("notph"), changed.get("fieldcode")))
    r.update(changed, updated_by=txt(b.get("updated_by")) or req.user["username"], updated_at=now_str())
    return ok(st.tph_dto(r), "TPH berhasil diperbarui")

def h_tph_delete(st, req, rid):
    st.tables["tphs"].remove(st.find("tphs", rid))
    return ok(None, "TPH berhasil dihapus")

def h_panen_list(st, req):
    rows = filt(st.tables["panens"], req.q, eq=[(("fcba",), "fcba"), (("kemandoran",), "kemandoran"),
                                                (("kode_karyawan",), "kode_karyawan"),
                                                (("kode_karyawan_kerani",), "kode_karyawan_kerani"),
                                                (("created_by",), "created_by"), (("nodokumen",), "nodokumen")],
                afd=(("afdeling", "section"), "afdeling"), date="tanggal")
    return paged([st.panen_dto(r) for r in rows], req.q, "Data panen")

def h_panen_create(st, req):
    b, files = req.form()
    require(b, ["nodokumen", "tanggal", "kode_karyawan", "fcba"])
    data = {k: (num(v) if k in PANEN_COUNTS else txt(v)) for k, v in b.items() if k in PANEN_INPUT}
    data["tanggal"] = norm_date(b["tanggal"])
    if not data.get("kode_karyawan_kerani"):
        data["kode_karyawan_kerani"] = txt(req.user.get("idkaryawan"))
    upload = files.get("images") or next(iter(files.values()), None)
    if upload:
        data["images"] = st.save_upload("panen", data["nodokumen"], upload)
    key = (data["nodokumen"].lower(), data["kode_karyawan"].lower())
    for r in st.tables["panens"]:  # the same document uploaded again updates the stored row
        if (txt(r.get("nodokumen")).lower(), txt(r.get("kode_karyawan")).lower()) == key:
            r.update({k: v for k, v in data.items() if v not in ("", None)}, updated_at=now_str())
            return ok(st.panen_dto(r), "Data panen sudah ada, diperbarui")
    r = dict(data, id=st.next_id("panens"), created_by=req.user["username"], created_at=now_str())
    st.tables["panens"].append(r)
    return ok(st.panen_dto(r), "Data panen berhasil disimpan", 201)

def h_panen_update(st, req, rid):
    r = st.find("panens", rid)
    for k, v in req.json().items():
        if k in PANEN_INPUT:
            r[k] = num(v) if k in PANEN_COUNTS else (norm_date(v) if k == "tanggal" else txt(v))
    r["updated_at"] = now_str()
    return ok(st.panen_dto(r), "Data panen berhasil diperbarui")

def h_peng_list(st, req):
    rows = filt(st.tables["pengangkutans"], req.q,
                eq=[(("fcba",), "fcba"), (("kode_karyawan_kerani",), "kode_karyawan_kerani"),
                    (("nopengangkutan",), "nopengangkutan"), (("nodokumen",), "nodokumen")],
                afd=(("afdeling", "section"), "afdeling"), date="tanggal")
    return paged([st.peng_dto(r) for r in rows], req.q, "Data pengangkutan")

def h_peng_create(st, req):
    b = req.json()
    require(b, ["nodokumen", "tanggal"])
    data = {k: (num(v) if k in PENG_NUMS or k == "type_pengangkutan" else txt(v))
            for k, v in b.items() if k in PENG_INPUT}
    data["tanggal"] = norm_date(b["tanggal"])
    if not data.get("kode_karyawan_kerani"):
        data["kode_karyawan_kerani"] = txt(req.user.get("idkaryawan"))
    key = (data["nodokumen"].lower(), txt(data.get("nopengangkutan")).lower())
    for r in st.tables["pengangkutans"]:  # the same document on the same transport updates the row
        if (txt(r.get("nodokumen")).lower(), txt(r.get("nopengangkutan")).lower()) == key:
            r.update({k: v for k, v in data.items() if v not in ("", None)}, updated_at=now_str())
            return ok(st.peng_dto(r), "Data pengangkutan sudah ada, diperbarui")
    r = dict(data, id=st.next_id("pengangkutans"), created_by=req.user["username"], created_at=now_str())
    st.tables["pengangkutans"].append(r)
    return ok(st.peng_dto(r), "Data pengangkutan berhasil disimpan", 201)

def h_spb_etd(st, req, rid):
    r = st.find("pengangkutans", rid)
    b = req.json()
    require(b, ["spbno"])
    r.update(nospb=txt(b["spbno"]), etd=txt(b.get("etd")) or now_str(), updated_at=now_str())
    return ok(st.peng_dto(r), "SPB berhasil disimpan")

def h_absen_list(st, req):
    rows = filt(st.tables["absensis"], req.q, eq=[(("fcba",), "fcba"), (("kemandoran",), "kemandoran"),
                                                  (("kode_karyawan",), "kode_karyawan"), (("gang",), "gang")],
                afd=(("afdeling", "section"), "section"), date="tanggal")
    return paged([st.absen_dto(r) for r in rows], req.q, "Data absensi")

def absen_values(b):
    data = {k: txt(v) for k, v in b.items() if k in ABSEN_INPUT}
    if not data.get("section") and txt(b.get("afdeling")):
        data["section"] = txt(b["afdeling"])
    if not data.get("pengancakan") and txt(b.get("no_ancak")):
        data["pengancakan"] = txt(b["no_ancak"])
    if "mandays" in b:
        data["mandays"] = num(b["mandays"])
    if "tanggal" in data:
        data["tanggal"] = norm_date(data["tanggal"])
    return {k: v for k, v in data.items() if v not in ("", None)}

def h_absen_create(st, req):
    b, files = req.form()
    require(b, ["tanggal", "kode_karyawan", "time_in", "fcba", "attendance"])
    data = absen_values(b)
    for r in st.tables["absensis"]:
        if r.get("tanggal") == data["tanggal"] and txt(r.get("kode_karyawan")).lower() == data["kode_karyawan"].lower():
            raise ApiError(422, "Karyawan %s sudah absen pada %s" % (data["kode_karyawan"], data["tanggal"]))
    data.setdefault("attendance_type", "REGULAR")
    data.setdefault("kode_karyawan_mandor", txt(req.user.get("idkaryawan")))
    upload = files.get("images") or next(iter(files.values()), None)
    if upload:
        data["image"] = st.save_upload("absensi", data["tanggal"] + "-" + data["kode_karyawan"], upload)
    r = dict(data, id=st.next_id("absensis"), created_by=req.user["username"], created_at=now_str())
    st.tables["absensis"].append(r)
    return ok(st.absen_dto(r), "Absensi berhasil disimpan", 201)

def h_absen_update(st, req, rid):
    r = st.find("absensis", rid)
    r.update(absen_values(req.json()), updated_at=now_str())
    return ok(st.absen_dto(r), "Absensi berhasil diperbarui")

def h_app_update(st, req):
    b = req.json()
    info = st.app_update
    known = not blank(b.get("version"))  # without a version nothing can be compared
    current, latest = version_tuple(b.get("version")), version_tuple(info.get("latest_version"))
    name = txt(info.get("file_name")) or "app-release.apk"
    return 200, {"update": known and current < latest, "tanggal": info.get("tanggal"),
                 "latest_version": info.get("latest_version"), "min_version": info.get("min_version"),
                 "force_update": known and current < version_tuple(info.get("min_version")),
                 "download_url": "https://app.harvest.example:%d/file/app/%s" % (st.port, name),
                 "file_size": len(st.files["app/" + name][1]), "changelog": info.get("changelog")}

def h_model(st, req):
    if not os.path.exists(st.model_path):
        raise ApiError(404, "Model belum tersedia di server")
    with open(st.model_path, "rb") as f:
        data = f.read()
    return 200, data, {"Content-Type": "application/octet-stream",
                       "Content-Disposition": 'attachment; filename="model_detect.onnx"'}

def h_static(st, req):
    path = req.path
    for prefix in ("file/storage/", "storage/", "file/"):
        if path.startswith(prefix):
            path = path[len(prefix):]
            break
    if path not in st.files:
        raise ApiError(404, "File tidak ditemukan")
    ctype, data = st.files[path]
    return 200, data, {"Content-Type": ctype}

R = lambda method, pattern, fn, auth=True: (method, re.compile(pattern + r"$"), fn, auth)
ROUTES = [
    R("POST", r"api/login", h_login, False),
    R("POST", r"api/register", h_register, False),  # with the two look-ups below: open before any login
    R("POST", r"api/app-update/check", h_app_update, False),
    R("GET", r"api/download/model", h_model, False),
    R("GET", r"(storage|file)/.+", h_static, False),
    R("POST", r"api/logout", h_logout),
    R("POST", r"api/change-password", h_change_password),
    R("GET", r"api/master/sips-karyawans", h_karyawans, False),
    R("GET", r"api/apps/karyawans", h_karyawans),
    R("GET", r"api/master/sips-karyawans-kemandoran", h_karyawans_kemandoran),
    R("GET", r"api/master/sips-users", h_users, False),
    R("GET", r"api/master/sips-kendaraan", h_master("vehicles", [(("fcba",), "fcba"), (("fccode",), "fccode")],
                                                    label="Data kendaraan")),
    R("GET", r"api/master/sips-section", h_master("sections", [(("fcba",), "fcba"), (("fccode",), "fccode")],
                                                  label="Data section")),
    R("GET", r"api/master/sips-fields", h_master("fields", [(("fcba",), "fcba"), (("fccode", "fieldcode"), "fccode")],
                                                 (("afdeling", "section", "sectionname"), "sectionname"), "Data blok")),
    R("GET", r"api/master/sips-businessunit", h_master("business_units", [(("fccode", "fcba"), "fccode"),
                                                                          (("fctype",), "fctype")],
                                                       label="Data business unit")),
    R("GET", r"api/master/maps", h_maps),
    R("GET", r"api/report/hasil-panen", h_report),
    R("GET", r"api/apps/tphs", h_tph_list),
    R("POST", r"api/apps/tphs", h_tph_create),
    R("POST", r"api/apps/tphs/bulk", h_tph_bulk),
    R("PUT", r"api/apps/tphs/(\d+)", h_tph_update),
    R("DELETE", r"api/apps/tphs/(\d+)", h_tph_delete),
    R("GET", r"api/apps/panens", h_panen_list),
    R("POST", r"api/apps/panens", h_panen_create),
    R("PUT", r"api/apps/panens/(\d+)", h_panen_update),
    R("GET", r"api/apps/pengangkutans", h_peng_list),
    R("POST", r"api/apps/pengangkutans", h_peng_create),
    R("PATCH", r"api/apps/pengangkutans/(\d+)/spbno-etd", h_spb_etd),
    R("GET", r"api/apps/absensis", h_absen_list),
    R("POST", r"api/apps/absensis", h_absen_create),
    R("PUT", r"api/apps/absensis/(\d+)", h_absen_update),
]

# ---------------------------------------------------------------- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"
    state = None  # set in main()

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json(self):
        if not self.body.strip():
            return {}
        try:
            data = json.loads(self.body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "Body JSON tidak valid")
        if not isinstance(data, dict):
            raise ApiError(400, "Body JSON harus berupa objek")
        return data

    def form(self):
        """Multipart form as (fields, files); a JSON body gives its fields and no files."""
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/"):
            return self.json(), {}
        try:
            return parse_multipart(self.body, ctype)
        except ValueError as e:
            raise ApiError(400, str(e))

    def handle_one(self):
        started = time.monotonic()
        url = urlsplit(self.path)
        self.path_only = re.sub(r"/+", "/", unquote(url.path)).strip("/")
        self.q = dict(parse_qsl(url.query, keep_blank_values=True))
        self.path = self.path_only
        self.body = self.read_body()
        self.user, self.token, extra = None, None, {}
        st = self.state
        try:
            with st.lock:
                matches = [(m, rx.match(self.path_only), fn, auth) for m, rx, fn, auth in ROUTES]
                matches = [x for x in matches if x[1]]
                route = next((x for x in matches if x[0] == self.command), None)
                if not route:
                    raise ApiError(405 if matches else 404,
                                   "Method tidak diizinkan" if matches else "Route tidak ditemukan")
                _, m, fn, auth = route
                if auth:
                    header = self.headers.get("Authorization", "")
                    self.token = header[7:].strip() if header.lower().startswith("bearer ") else ""
                    username = st.tokens.get(self.token)
                    self.user = st.user(username) if username else None
                    if not self.user:
                        # A token the server no longer knows (logged out) ends, like the real
                        # framework, in its redirect to a "login" route that the API doesn't define.
                        if self.token:
                            raise ApiError(500, "Route [login] not defined.")
                        raise ApiError(401, "Unauthenticated.")
                result = fn(st, self, *(int(g) for g in m.groups() if g and g.isdigit()))
        except ApiError as e:
            result = (e.status, dict({"success": False, "message": e.message, "data": None},
                                     **({"errors": e.errors} if e.errors else {})))
        except Exception as e:  # keep serving; report like a framework error page would
            result = (500, {"success": False, "message": "Server error: %s" % e, "data": None})
        status, payload = result[0], result[1]
        if len(result) > 2:
            extra = result[2]
        if isinstance(payload, (bytes, bytearray)):
            data, ctype = bytes(payload), extra.pop("Content-Type", "application/octet-stream")
        else:
            data, ctype = json.dumps(payload, ensure_ascii=False).encode("utf-8"), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)
        sys.stderr.write("%s %s %s %s -> %d %dB %.0fms%s\n" % (
            datetime.datetime.now().strftime("%H:%M:%S"), self.client_address[0], self.command,
            url.path + ("?" + url.query if url.query else ""), status, len(data),
            (time.monotonic() - started) * 1000, " user=" + self.user["username"] if self.user else ""))

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_one

    def log_request(self, code="-", size="-"):
        pass  # one line per request is written by handle_one

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend server, for local runs and tests.")
    ap.add_argument("--host", default="0.0.0.0")
    ap.add_argument("--port", type=int, default=82)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    ap.add_argument("--model", default=os.path.join(HERE, "model.onnx"))
    ap.add_argument("--cert", default=os.path.join(HERE, "tls", "server.pem"))
    args = ap.parse_args()
    Handler.state = State(args.seed, args.model, args.port)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(args.cert)
    # The handshake runs on each request's own thread, at its first read.
    server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("stand-in server on https://%s:%d (seed %s, %d users)\n" % (
        args.host, args.port, args.seed, len(Handler.state.tables["users"])))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
