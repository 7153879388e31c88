#!/usr/bin/env python3
"""Stand-in for the Priority4Go app's backend and for the NASA FIRMS area API, for local runs
and tests. Python 3 standard library only; everything lives in memory, loaded from seed.json at
start and changed only by the requests below (nothing is written back to disk).

    python3 stubs/backend.py PORT [--seed stubs/seed.json]     (PORT 0 picks a free port)

It listens on 127.0.0.1 only and prints "listening on 127.0.0.1:PORT" once ready; SIGTERM stops it.

  App backend  (P4Client.BASE_URL = http://127.0.0.1:PORT/response/)
    POST /response/login.php, /response/logout.php, /response/responses-config-nb.php,
    GET  /response/apparatus.php?preplans=1, and /response/api/*.php as called by P4Client.
    Sign-in sets the P4SESSID cookie; every other /response/ path answers 401 without it.
  FIRMS        (FirmsService base URL = http://127.0.0.1:PORT)
    GET /api/area/csv/{MAP_KEY}/{SOURCE}/{west,south,east,north}/{days}
  Dispatch side (never called by the app)
    POST /stub/dispatch  JSON or form: address (required), incident_type, lat, lng,
                         cross_streets, units, message, station, local_call -> new active call
    POST /stub/close     call_id -> the call is closed
    POST /stub/reset     reload the seed file, dropping all state (sessions included)
"""
import argparse
import csv
import io
import json
import math
import secrets
import signal
import struct
import sys
import threading
import time
import traceback
import zlib
from datetime import datetime, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

COOKIE = "P4SESSID"
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
ROLES = ("Admin", "User", "Apparatus", "Disabled", "Dashboard")
CREW = ("Admin", "User")
LANDING = {"Dashboard": "dashboard.php", "Apparatus": "apparatus.php"}  # others: the firefighter page
E_LOCKED = "Too many failed attempts. Please try again later."
E_DISABLED = "This account has been disabled."
E_LENGTH = "Access code must be exactly 8 characters."
E_INVALID = "Invalid access code."
COLORS = ("success", "danger", "warning", "info", "purple", "teal", "pink", "dark", "gray")
RESERVED_LABELS = ("AVAILABLE", "UNAVAILABLE")
DEFAULT_ICON = "mdi-checkbox-marked-circle-outline"
MAX_FAMILY = 3
TYPING_S = 6
DAY = 86400
LOCK = threading.Lock()


class Fail(Exception):
    """A refused request, answered as {"ok": false, "msg": ...}."""


def need(cond, msg):
    if not cond:
        raise Fail(msg)


def meters(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def png(rgb, size=16):
    """A tiny valid one-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pdf(lines):
    """A minimal one-page PDF showing the given lines."""
    esc = lambda s: s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    text = ("BT /F1 10 Tf 40 810 Td 14 TL " + " ".join(f"({esc(str(l))}) '" for l in lines[:55]) + " ET")
    text = text.encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
            b" /Resources << /Font << /F1 5 0 R >> >> >>",
            b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = b"%PDF-1.4\n", []
    for n, obj in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n%s\nendobj\n" % (n, obj)
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)


def csv_text(header, rows):
    buf = io.StringIO()
    writer = csv.writer(buf, lineterminator="\n")
    writer.writerow(header)
    writer.writerows(rows)
    return buf.getvalue()


def rel(ts):
    d = max(0, int(time.time() - ts))
    return "now" if d < 60 else f"{d // 60}m ago" if d < 3600 else f"{d // 3600}h ago" if d < DAY else f"{d // DAY}d ago"


def clock(s):
    """'HH:MM' or 'HH:MM:SS' -> 'HH:MM:SS', else None."""
    parts = s.split(":")
    if len(parts) not in (2, 3) or not all(p.isdigit() and len(p) == 2 for p in parts):
        return None
    h, m, sec = (int(p) for p in parts + ["00"] * (3 - len(parts)))
    return f"{h:02d}:{m:02d}:{sec:02d}" if h < 24 and m < 60 and sec < 60 else None


def full_name(a):
    return " ".join(p for p in (a["first_name"], a["last_name"]) if p) or f"FF# {a['ff_no']}"


def json_list(raw, what):
    try:
        value = json.loads(raw)
    except ValueError:
        value = None
    need(isinstance(value, list) and all(isinstance(v, str) for v in value), f"Bad {what} list.")
    return value


class Reply:
    def __init__(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        self.status, self.body, self.ctype, self.headers = status, body, ctype, list(headers)


class Req:
    def __init__(self, params, token, ip, host, method):
        self.params, self.token, self.ip, self.host, self.method = params, token, ip, host, method

    def s(self, key):
        return str(self.params.get(key, "")).strip()

    def i(self, key):
        try:
            return int(self.s(key))
        except ValueError:
            return None

    def f(self, key):
        try:
            v = float(self.s(key))
        except ValueError:
            return None
        return v if math.isfinite(v) else None


class State:
    def __init__(self, path):
        with open(path, encoding="utf-8") as fh:
            seed = json.load(fh)
        now, self.path = time.time(), path
        ago = lambda row: now - 60 * row.pop("min_ago", 0)
        self.agency_tz = self.tz = ZoneInfo(seed["timezone"])   # tz: the zone of the request in hand
        self.agency, self.lockout, self.firms = seed["agency"], seed["login_lockout"], seed["firms"]
        self.default_prefs = seed["prefs"]
        self.stations = {s["station"]: s for s in seed["stations"]}
        self.accounts = {a["account_id"]: a for a in seed["accounts"]}
        self.rtypes = {t["response_type_id"]: t for t in seed["response_types"]}
        self.calls = {c["call_id"]: dict(c, received=ago(c)) for c in seed["calls"]}
        self.responses = [dict(r, at=ago(r)) for r in seed["responses"]]
        self.blocks = {}
        for b in seed["availability"]:
            start, end = b.pop("start_days", None), b.pop("end_days", None)
            self.blocks[b["id"]] = dict({"weekday_mask": 0, "start_time": None, "end_time": None}, **b,
                                        start=None if start is None else now + start * DAY,
                                        end=None if end is None else now + end * DAY)
        chat = seed["chat"]
        self.groups = {g["id"]: g for g in chat["groups"]}
        self.messages, self.group_read = [], {}
        for n, m in enumerate(chat["messages"], 1):
            self.messages.append(dict(m, id=n, at=ago(m)))
            if "group_id" in m:
                self.group_read[(m["group_id"], m["from"])] = n
        self.favorites = {ff: set(v) for ff, v in chat["favorites"].items()}
        self.hidden_users, self.hidden_groups, self.typing = {}, {}, {}
        self.preplans = {p["survey_id"]: p for p in seed["preplans"]}
        self.hydrants, self.thermal = seed["hydrants"], [dict(t, at=ago(t)) for t in seed["thermal"]]
        self.family = seed["family"]
        self.prefs, self.views, self.sessions, self.failures = {}, {}, {}, {}
        self.exports, self.support = {}, []

    # ── lookups and formatting ──
    def fmt(self, ts):
        return None if ts is None else datetime.fromtimestamp(ts, self.tz).strftime("%Y-%m-%d %H:%M:%S")

    def parse_local(self, s):
        try:
            return datetime.strptime(s, "%Y-%m-%d %H:%M:%S").replace(tzinfo=self.tz).timestamp()
        except ValueError:
            return None

    def by_ff(self, ff):
        return next((a for a in self.accounts.values() if a["ff_no"] == ff), None)

    def person(self, ff):
        """A chat person: an enabled crew account."""
        a = self.by_ff(ff)
        return a if a and a["role"] in CREW else None

    def people(self, but=None):
        return sorted((a for a in self.accounts.values() if a["role"] in CREW and a["ff_no"] != but),
                      key=lambda a: (a["last_name"], a["first_name"]))

    def station_of(self, a):
        return self.stations.get(a["station"], {})

    def new_id(self, items):
        return max(items, default=0) + 1

    def new_code(self):
        taken = {a["access_code"] for a in self.accounts.values()}
        taken |= {c["code"] for f in self.family.values() for c in f["contacts"]}
        while True:
            code = "".join(secrets.choice(CODE_CHARS) for _ in range(8))
            if code not in taken:
                return code

    def contact(self, owner, slot):
        f = self.family.get(owner, {"contacts": []})
        return next((c for c in f["contacts"] if c["slot"] == slot), None)

    def session(self, token):
        """('account', account) or ('family', session) for a live session, else None."""
        s = self.sessions.get(token)
        if s is None:
            return None
        if "slot" in s:
            c = self.contact(s["owner"], s["slot"])
            return ("family", s) if c and c["code"] == s["code"] and self.by_ff(s["owner"]) else None
        a = self.by_ff(s["ff"])
        return ("account", a) if a and a["role"] != "Disabled" else None

    # ── calls ──
    def window_open(self, call, me):
        minutes = self.station_of(me).get("update_time", 0)
        return call["status"] == "active" and (minutes <= 0 or time.time() < call["received"] + minutes * 60)

    def call_json(self, c, ff=None):
        out = {k: c.get(k) for k in ("call_id", "incident_type", "address", "cross_streets", "lat", "lng",
                                     "units", "message", "status")}
        return dict(out, agency=self.agency["name"], received_at=self.fmt(c["received"]),
                    viewed_at=self.fmt(self.views.get((c["call_id"], ff))))

    def responder_json(self, r):
        a, t = self.by_ff(r["ff_no"]), self.rtypes[r["response_type_id"]]
        return {"ff_no": r["ff_no"], "name": full_name(a) if a else None,
                "response_type_id": t["response_type_id"], "response_label": t["label"], "color": t["color"],
                "responded_at": self.fmt(r["at"]), "eta_seconds": r.get("eta_seconds"),
                "is_to_station": t["is_to_station"] == 1}

    def call_responses(self, cid):
        return sorted((r for r in self.responses if r["call_id"] == cid and r["response_type_id"] in self.rtypes),
                      key=lambda r: r["at"])

    # ── chat ──
    def dm(self, a, b):
        return [m for m in self.messages if "to" in m and {m["from"], m["to"]} == {a, b}]

    def group_unread(self, g, ff):
        last = self.group_read.get((g["id"], ff), 0)
        return any(m.get("group_id") == g["id"] and m["id"] > last and m["from"] != ff for m in self.messages)

    def my_groups(self, ff):
        return [g for g in self.groups.values() if ff in g["members"]]

    def chat_unread(self, ff):
        dms = sum(1 for m in self.messages if m.get("to") == ff and not m["read"])
        return dms + sum(1 for g in self.my_groups(ff) if self.group_unread(g, ff))

    def chat_on(self, me):
        return me["role"] in CREW and self.station_of(me).get("chat_enabled", "YES").upper() != "NO"

    # ── availability ──
    def block_matches(self, b, at):
        if b["rule_type"] != "weekly":
            return b["start"] <= at < b["end"]
        t = datetime.fromtimestamp(at, self.tz)
        day, now_min = (t.weekday() + 1) % 7, t.hour * 60 + t.minute       # Sunday = bit 0
        start, end = (int(x[:2]) * 60 + int(x[3:5]) for x in (b["start_time"], b["end_time"]))
        on = lambda d: b["weekday_mask"] >> d & 1
        if start < end:
            return on(day) and start <= now_min < end
        return (on(day) and now_min >= start) or (on((day - 1) % 7) and now_min < end)   # crosses midnight

    def crew_status(self, a, at):
        hit = None
        for b in sorted(self.blocks.values(), key=lambda b: b["id"]):
            if b["ff_no"] == a["ff_no"] and self.block_matches(b, at):
                hit = b
        return {"ff_no": a["ff_no"], "name": full_name(a), "station": a["station"],
                "status": hit["status"] if hit else "available", "label": hit["label"] if hit else None}

    def block_json(self, b):
        return {k: b[k] for k in ("id", "status", "rule_type", "weekday_mask", "start_time", "end_time", "label")} | {
            "start_dt": self.fmt(b["start"]), "end_dt": self.fmt(b["end"])}

    # ── preplans ──
    def can_secure(self, pp, me):
        return me["role"] in pp["secureaccess"].split(",")

    def preplan_record(self, pp, me):
        rec = {k: v for k, v in pp.items() if k not in ("photos", "pdf")}
        if not self.can_secure(pp, me):
            rec["securedata"] = ""
        return rec

    def preplan_summary(self, pp, me, origin=None):
        out = {k: pp[k] for k in ("survey_id", "building_name", "building_address", "latitude", "longitude")}
        out.update(has_hazards=bool(pp["quick_action_hazards_to_personnel"]), can_view_secure=self.can_secure(pp, me))
        if origin:
            out["distance_m"] = round(meters(*origin, pp["latitude"], pp["longitude"]), 1)
        return out


ROUTES = {}


def route(path, kind="account"):
    """kind: 'open' (no session), 'account' (a signed-in account) or 'family' (a family code session)."""
    def deco(fn):
        ROUTES[path] = (kind, fn)
        return fn
    return deco


def ok(**fields):
    return {"ok": True, **fields}


def admin_only(me):
    need(me["role"] == "Admin", "Only an admin can do that.")


def crew_only(me):
    need(me["role"] in CREW, "This account can't do that.")


# ── Sign-in ──

def login_page(msg):
    body = f"<!doctype html><html><body><form method=post><p class=error>{msg}</p></form></body></html>"
    return Reply(200, body.encode(), "text/html; charset=utf-8")


@route("login.php", "open")
def login(st, rq, _):
    if rq.method != "POST":
        return Reply(405, b"POST only.")
    now, rule = time.time(), st.lockout
    fails = [t for t in st.failures.get(rq.ip, []) if now - t < rule["window_s"]]
    st.failures[rq.ip] = fails
    if len(fails) >= rule["max_failures"] and now - fails[-1] < rule["lock_s"]:
        return login_page(E_LOCKED)
    code = rq.s("access_code").upper()
    if len(code) != 8:
        return login_page(E_LENGTH)
    acct = next((a for a in st.accounts.values() if a["access_code"] == code), None)
    fam = next(((ff, c) for ff, f in st.family.items() if f["enabled"] for c in f["contacts"] if c["code"] == code), None)
    if acct and acct["role"] == "Disabled":
        return login_page(E_DISABLED)
    if not acct and not (fam and st.by_ff(fam[0])):
        fails.append(now)
        return login_page(E_INVALID)
    st.failures.pop(rq.ip, None)
    token = secrets.token_hex(16)
    if acct:
        st.sessions[token] = {"ff": acct["ff_no"]}
        page = LANDING.get(acct["role"], "index.php")
    else:
        st.sessions[token] = {"owner": fam[0], "slot": fam[1]["slot"], "code": code}
        page = "family.php"
    return Reply(302, headers=[("Location", f"/response/{page}"),
                               ("Set-Cookie", f"{COOKIE}={token}; Path=/; HttpOnly; SameSite=Lax")])


@route("logout.php", "open")
def logout(st, rq, _):
    st.sessions.pop(rq.token, None)
    return Reply(302, headers=[("Location", "/response/login.php"),
                               ("Set-Cookie", f"{COOKIE}=; Path=/; Max-Age=0; HttpOnly")])


# ── Calls ──

@route("api/get-call.php")
def get_call(st, rq, me):
    ff, now = me["ff_no"], time.time()
    calls = sorted(st.calls.values(), key=lambda c: -c["received"])
    active = [c for c in calls if c["status"] == "active"]
    hours = st.prefs.get(ff, st.default_prefs)["call_visibility_hours"]
    recent = [c for c in calls if hours == 0 or now - c["received"] < hours * 3600]
    call = st.calls.get(rq.i("call_id")) or (active or recent or [None])[0]
    mine = next((r for r in st.call_responses(call["call_id"]) if r["ff_no"] == ff), None) if call else None
    chat_on = st.chat_on(me)
    return ok(call=call and st.call_json(call, ff),
              active_calls=[st.call_json(c, ff) for c in active],
              responses=[st.responder_json(r) for r in st.call_responses(call["call_id"])] if call else [],
              response_types=[st.rtypes[k] for k in sorted(st.rtypes)],
              my_response=mine and {"response_type_id": mine["response_type_id"], "responded_at": st.fmt(mine["at"])},
              me_ff_no=ff, agency=st.agency["name"],
              update_time_minutes=st.station_of(me).get("update_time", 0),
              unviewed_count=sum(1 for c in active if (c["call_id"], ff) not in st.views),
              chat_unread=st.chat_unread(ff) if chat_on else 0, chat_enabled=chat_on)


@route("api/submit-response-nb.php")
def submit_response(st, rq, me):
    crew_only(me)
    call = st.calls.get(rq.i("call_id"))
    need(call, "That call was not found.")
    need(call["status"] == "active", "That call is closed.")
    need(st.window_open(call, me), "The response window for this call has closed.")
    t = st.rtypes.get(rq.i("response_type_id"))
    need(t, "That response button no longer exists.")
    lat, lng = rq.f("responder_lat"), rq.f("responder_lng")
    eta = None
    if lat is not None and lng is not None:
        home = st.station_of(me)
        dest = (home["lat"], home["lng"]) if t["is_to_station"] == 1 else (call["lat"], call["lng"])
        if None not in dest:   # road distance ~1.3 x straight line at 50 km/h
            eta = round(meters(lat, lng, *dest) * 1.3 / (50 / 3.6))
    st.responses = [r for r in st.responses if not (r["call_id"] == call["call_id"] and r["ff_no"] == me["ff_no"])]
    r = {"call_id": call["call_id"], "ff_no": me["ff_no"], "response_type_id": t["response_type_id"],
         "at": time.time(), "eta_seconds": eta}
    st.responses.append(r)
    return ok(response=st.responder_json(r))


@route("api/mark-call-viewed.php")
def mark_viewed(st, rq, me):
    cid = rq.i("call_id")
    need(cid in st.calls, "That call was not found.")
    st.views.setdefault((cid, me["ff_no"]), time.time())
    return ok(viewed_at=st.fmt(st.views[(cid, me["ff_no"])]))


@route("api/call-meta.php")
def call_meta(st, rq, me):
    ids = [int(x) for x in rq.s("call_ids").split(",") if x.strip().isdigit()]
    return ok(meta={str(i): {"local_call": st.calls[i].get("local_call")} for i in ids if i in st.calls})


# ── Preplans and hydrants ──

@route("api/preplan-search-nb.php")
def preplan_search(st, rq, me):
    text, lat, lng = rq.s("building_name").lower(), rq.f("lat"), rq.f("lng")
    origin = (lat, lng) if lat is not None and lng is not None else None
    need(text or origin, "Type a name or address, or search near a location.")
    radius = min(rq.i("radius_m") or 300, 50000)
    hits = [st.preplan_summary(p, me, origin) for p in st.preplans.values()
            if not text or text in f"{p['building_name']} {p['building_address']}".lower()]
    hits = [h for h in hits if not origin or h["distance_m"] <= radius]
    hits.sort(key=lambda h: (h.get("distance_m", 0), h["building_name"]))
    return ok(results=hits)


@route("api/preplan-detail-nb.php")
def preplan_detail(st, rq, me):
    pp = st.preplans.get(rq.i("survey_id"))
    need(pp, "Preplan not found.")
    return ok(preplan=st.preplan_record(pp, me), can_view_secure=st.can_secure(pp, me))


@route("apparatus.php")
def preplans_bulk(st, rq, me):
    need(rq.s("preplans") == "1", "Nothing to show here.")
    need(me["role"] in ("Admin", "Apparatus"), "Bulk preplan download is for apparatus accounts.")
    return ok(preplans=[st.preplan_record(p, me) | {"has_hazards": bool(p["quick_action_hazards_to_personnel"]),
                                                    "can_view_secure": st.can_secure(p, me)}
                        for p in st.preplans.values()])


@route("api/preplan-media.php")
def preplan_media(st, rq, me):
    action = rq.s("action")
    if action == "list":
        return ok(media={str(p["survey_id"]): {"photos": [{"id": ph["id"], "note": ph["note"]} for ph in p["photos"]],
                                               "has_pdf": p["pdf"]}
                         for p in st.preplans.values() if p["photos"] or p["pdf"]})
    if action == "photo":
        photo = next((ph for p in st.preplans.values() for ph in p["photos"] if ph["id"] == rq.i("id")), None)
        return Reply(200, png(photo["rgb"]), "image/png") if photo else Reply(404, b"No such photo.")
    if action == "pdf":
        pp = st.preplans.get(rq.i("survey_id"))
        if not (pp and pp["pdf"]):
            return Reply(404, b"No PDF for that preplan.")
        rec = st.preplan_record(pp, me)
        return Reply(200, pdf([f"{k.replace('_', ' ').title()}: {v}" for k, v in rec.items() if v not in ("", None)]),
                     "application/pdf")
    raise Fail("Unknown action.")


@route("api/hydrants-search.php")
def hydrants(st, rq, me):
    lat, lng = rq.f("lat"), rq.f("lng")
    need(lat is not None and lng is not None, "lat and lng are required.")
    radius = min(rq.i("radius_m") or 300, 5000)
    found = [dict(h, distance_m=round(meters(lat, lng, h["latitude"], h["longitude"]), 1)) for h in st.hydrants]
    return ok(results=sorted((h for h in found if h["distance_m"] <= radius), key=lambda h: h["distance_m"]))


# ── Crew availability ──

@route("api/availability.php")
def availability(st, rq, me):
    action, ff = rq.s("action") or "list", me["ff_no"]
    if action == "list":
        call = st.calls.get(rq.i("call_id"))
        if rq.s("when") == "now" or not call:
            at, label = time.time(), "Now"
        else:
            at, label = call["received"], f"At call time ({st.fmt(call['received'])[:16]})"
        return ok(at_label=label, crew=[st.crew_status(a, at) for a in st.people()])
    crew_only(me)
    if action == "mine":
        return ok(blocks=[st.block_json(b) for b in st.blocks.values() if b["ff_no"] == ff])
    if action == "delete":
        b = st.blocks.get(rq.i("id"))
        need(b and b["ff_no"] == ff, "That schedule block was not found.")
        del st.blocks[b["id"]]
        return ok()
    need(action == "save", "Unknown action.")
    status, rule, label = rq.s("status").lower(), rq.s("rule_type").lower(), rq.s("label")
    need(status in ("available", "unavailable"), "Status must be available or unavailable.")
    need(rule in ("weekly", "date", "range"), "Unknown rule type.")
    need(len(label) <= 60, "The label is too long.")
    b = {"id": st.new_id(st.blocks), "ff_no": ff, "status": status, "rule_type": rule, "label": label or None,
         "weekday_mask": 0, "start_time": None, "end_time": None, "start": None, "end": None}
    if rule == "weekly":
        mask, start, end = rq.i("weekday_mask"), clock(rq.s("start_time")), clock(rq.s("end_time"))
        need(mask and 0 < mask < 128, "Pick at least one day.")
        need(start and end, "Times must be HH:mm.")
        b.update(weekday_mask=mask, start_time=start, end_time=end)
    else:
        start, end = st.parse_local(rq.s("start_dt")), st.parse_local(rq.s("end_dt"))
        need(start is not None and end is not None, "Dates must be yyyy-MM-dd HH:mm:ss.")
        need(end > start, "The end must be after the start.")
        b.update(start=start, end=end)
    st.blocks[b["id"]] = b
    return ok(id=b["id"], block=st.block_json(b))


# ── Chat ──

def chat_guard(st, me):
    crew_only(me)
    need(st.chat_on(me), "Chat is turned off for your station.")
    return me["ff_no"]


def message_json(st, m, group=None):
    if group:
        read = all(st.group_read.get((group["id"], f), 0) >= m["id"] for f in group["members"] if f != m["from"])
    else:
        read = m["read"]
    return {"id": m["id"], "sender_ff_no": m["from"], "message": m["text"], "sent_at": st.fmt(m["at"]), "is_read": read}


@route("api/chat-poll.php")
def chat_poll(st, rq, me):
    ff, now = chat_guard(st, me), time.time()
    users = []
    for a in st.people(but=ff):
        last = max((m["at"] for m in st.dm(ff, a["ff_no"])), default=None)
        # the chat list names a person's station by its number ("Station 1" -> "1")
        users.append({"ff_no": a["ff_no"], "display_name": full_name(a), "station": a["station"].removeprefix("Station "),
                      "last_ts": None if last is None else int(last), "last_rel": None if last is None else rel(last)})
    groups = st.my_groups(ff)
    return ok(users=users,
              groups=[{"id": g["id"], "name": g["name"], "member_count": len(g["members"])} for g in groups],
              unread=sorted({m["from"] for m in st.messages if m.get("to") == ff and not m["read"]}),
              favorites=sorted(st.favorites.get(ff, ())), hidden_users=sorted(st.hidden_users.get(ff, ())),
              typing_users=sorted(f for (f, to), t in st.typing.items() if to == ff and now - t < TYPING_S),
              group_unread=[g["id"] for g in groups if st.group_unread(g, ff)],
              hidden_groups=sorted(st.hidden_groups.get(ff, ())))


@route("api/chat-messages.php")
def chat_messages(st, rq, me):
    ff = chat_guard(st, me)
    if rq.s("group_id"):
        g = st.groups.get(rq.i("group_id"))
        need(g and ff in g["members"], "That group was not found.")
        msgs = [m for m in st.messages if m.get("group_id") == g["id"]]
        if msgs:
            st.group_read[(g["id"], ff)] = msgs[-1]["id"]
        return ok(messages=[message_json(st, m, g) for m in msgs], typing=False)
    other = rq.s("receiver_ff_no")
    need(st.person(other) and other != ff, "That person was not found.")
    msgs = st.dm(ff, other)
    for m in msgs:
        if m["to"] == ff:
            m["read"] = True
    return ok(messages=[message_json(st, m) for m in msgs],
              typing=time.time() - st.typing.get((other, ff), 0) < TYPING_S)


@route("api/chat-send-nb.php")
def chat_send(st, rq, me):
    ff, text = chat_guard(st, me), rq.s("message")
    need(text, "Type a message first.")
    need(len(text) <= 2000, "That message is too long.")
    m = {"id": st.new_id(m["id"] for m in st.messages), "from": ff, "text": text, "at": time.time()}
    if rq.s("group_id"):
        g = st.groups.get(rq.i("group_id"))
        need(g and ff in g["members"], "That group was not found.")
        m["group_id"] = g["id"]
        st.group_read[(g["id"], ff)] = m["id"]
        for f in g["members"]:
            st.hidden_groups.get(f, set()).discard(g["id"])
    else:
        other = rq.s("receiver_ff_no")
        need(st.person(other) and other != ff, "That person was not found.")
        m.update(to=other, read=False)
        st.hidden_users.get(other, set()).discard(ff)
        st.typing.pop((ff, other), None)
    st.messages.append(m)
    return ok(id=m["id"], sent_at=st.fmt(m["at"]))


@route("api/chat-typing.php")
def chat_typing(st, rq, me):
    ff, other = chat_guard(st, me), rq.s("ff_no")
    need(st.person(other) and other != ff, "That person was not found.")
    st.typing[(ff, other)] = time.time()
    return ok()


@route("api/chat-hide.php")
def chat_hide(st, rq, me):
    ff, action = chat_guard(st, me), rq.s("action")
    need(action in ("hide", "unhide"), "Unknown action.")
    if rq.s("group_id"):
        g = st.groups.get(rq.i("group_id"))
        need(g and ff in g["members"], "That group was not found.")
        target, key = st.hidden_groups.setdefault(ff, set()), g["id"]
    else:
        key = rq.s("other_ff_no")
        need(st.person(key), "That person was not found.")
        target = st.hidden_users.setdefault(ff, set())
    target.add(key) if action == "hide" else target.discard(key)
    return ok(hidden=action == "hide")


@route("api/chat-toggle-favorite.php")
def chat_favorite(st, rq, me):
    ff, other = chat_guard(st, me), rq.s("favorite_ff_no")
    need(st.person(other) and other != ff, "That person was not found.")
    favs = st.favorites.setdefault(ff, set())
    favs.symmetric_difference_update({other})
    return ok(favorite=other in favs)


def can_edit_groups(me):
    return me["role"] == "Admin" or bool(me.get("chat_groups"))


@route("api/chat-groups.php")
def chat_groups(st, rq, me):
    ff = chat_guard(st, me)
    return ok(roster=[{"ff_no": a["ff_no"], "name": full_name(a)} for a in st.people(but=ff)],
              perms={"groups": can_edit_groups(me), "admin": me["role"] == "Admin"})


@route("api/chat-group-save.php")
def chat_group_save(st, rq, me):
    ff, name = chat_guard(st, me), rq.s("name")
    need(can_edit_groups(me), "You can't create or edit groups.")
    need(0 < len(name) <= 40, "Group names need 1 to 40 characters.")
    members = json_list(rq.s("members") or "[]", "member")
    need(all(st.person(f) for f in members), "A member was not found.")
    if rq.s("group_id"):
        g = st.groups.get(rq.i("group_id"))
        need(g and (me["role"] == "Admin" or g["owner"] == ff), "That group was not found.")
    else:
        g = {"id": st.new_id(st.groups), "owner": ff}
        st.groups[g["id"]] = g
    g.update(name=name, members=sorted(set(members) | {g["owner"]}))
    return ok(group_id=g["id"])


@route("api/chat-group-delete.php")
def chat_group_delete(st, rq, me):
    ff = chat_guard(st, me)
    g = st.groups.get(rq.i("group_id"))
    need(g and (me["role"] == "Admin" or g["owner"] == ff), "That group was not found.")
    del st.groups[g["id"]]
    st.messages = [m for m in st.messages if m.get("group_id") != g["id"]]
    return ok()


@route("api/chat-broadcast-nb.php")
def chat_broadcast(st, rq, me):
    need(me["role"] == "Admin", "Only an admin can broadcast.")
    if rq.s("action") == "stations":
        return ok(stations=sorted(st.stations))
    text = rq.s("message")
    need(text, "Type a message first.")
    stations = json_list(rq.s("stations"), "station") if rq.s("stations") else list(st.stations)
    need(all(s in st.stations for s in stations), "Unknown station.")
    sent = 0
    for a in st.people(but=me["ff_no"]):
        if a["station"] in stations:
            st.messages.append({"id": st.new_id(m["id"] for m in st.messages), "from": me["ff_no"], "to": a["ff_no"],
                                "text": "[Broadcast] " + text, "at": time.time(), "read": False})
            sent += 1
    return ok(sent=sent)


# ── Preferences and settings ──

def valid_zone(v):
    try:
        ZoneInfo(v)
        return True
    except (ValueError, KeyError, OSError):
        return False


PREF_CHECKS = {"units": lambda v: v in ("metric", "imperial"), "theme": lambda v: v in ("light", "dark"),
               "timezone": valid_zone, "call_visibility_hours": str.isdigit}


@route("api/get-prefs.php")
def get_prefs(st, rq, me):
    return ok(prefs=st.prefs.get(me["ff_no"], st.default_prefs))


@route("api/save-prefs.php")
def save_prefs(st, rq, me):
    need(rq.params and all(k in PREF_CHECKS for k in rq.params), "Unknown preference.")
    need(all(PREF_CHECKS[k](rq.s(k)) for k in rq.params), "That value is not allowed.")
    prefs = st.prefs.setdefault(me["ff_no"], dict(st.default_prefs))
    prefs.update({k: int(rq.s(k)) if k == "call_visibility_hours" else rq.s(k) for k in rq.params})
    return ok(prefs=prefs)


@route("api/admin-settings.php")
def admin_settings(st, rq, me):
    if rq.s("action"):
        need(rq.s("action") == "save_station", "Unknown action.")
        admin_only(me)
        s, minutes, chat = st.stations.get(rq.s("station")), rq.i("update_time"), rq.s("chat_enabled").upper()
        need(s, "Unknown station.")
        need(minutes is not None and 0 <= minutes <= 1440, "Pick a response window.")
        need(chat in ("YES", "NO"), "chat_enabled must be YES or NO.")
        s.update(update_time=minutes, chat_enabled=chat)
    return ok(role=me["role"], stations=[{k: s[k] for k in ("station", "address", "update_time", "chat_enabled")}
                                         for s in st.stations.values()])


@route("responses-config-nb.php")
def response_types(st, rq, me):
    admin_only(me)
    action, label = rq.s("action"), rq.s("label")
    if action in ("add", "edit"):
        need(label, "Label required.")
        need(len(label) <= 14, "Max 14 characters.")
        need(rq.s("color") in COLORS, "Unknown colour.")
    if action == "add":
        need(label.upper() not in RESERVED_LABELS, f"'{label}' is reserved. Edit the existing button instead.")
        need(all(t["label"].lower() != label.lower() for t in st.rtypes.values()), "A button with that label exists.")
        t = {"response_type_id": st.new_id(st.rtypes), "label": label, "color": rq.s("color"),
             "icon": rq.s("icon") or DEFAULT_ICON, "is_to_station": 0, "is_protected": False}
        st.rtypes[t["response_type_id"]] = t
        return ok(response_type_id=t["response_type_id"])
    t = st.rtypes.get(rq.i("response_type_id"))
    need(t, "That button was not found.")
    if action == "edit":
        mode = rq.i("is_to_station") or 0
        need(mode in (0, 1, 2), "Unknown GPS mode.")
        for other in st.rtypes.values():   # one button per tracking mode: the edited one takes it over
            if mode and other is not t and other["is_to_station"] == mode:
                other["is_to_station"] = 0
        t.update(label=label, color=rq.s("color"), icon=rq.s("icon") or DEFAULT_ICON, is_to_station=mode)
        return ok(response_type_id=t["response_type_id"])
    need(action == "delete", "Unknown action.")
    need(not t["is_protected"], "This button can't be deleted.")
    del st.rtypes[t["response_type_id"]]
    return ok(response_type_id=t["response_type_id"])


# ── Accounts ──

def revealed(a):
    return ok(**{k: a[k] for k in ("account_id", "access_code", "ff_no", "first_name", "last_name", "role", "station")})


def role_named(raw):
    role = next((r for r in ROLES if r.lower() == raw.lower()), None)
    need(role, "Unknown role.")
    return role


def checked_names(rq):
    first, last = rq.s("first_name"), rq.s("last_name")
    need(first or last, "A name is required.")
    need(len(first) <= 40 and len(last) <= 40, "Names are limited to 40 characters.")
    return first, last


@route("api/admin-accounts.php")
def admin_accounts(st, rq, me):
    admin_only(me)
    action = rq.s("action")
    if not action:
        keys = ("account_id", "ff_no", "first_name", "last_name", "role", "station")
        return ok(accounts=[{k: a[k] for k in keys} for a in sorted(st.accounts.values(), key=lambda a: a["account_id"])])
    if action == "add_user":
        role, station = role_named(rq.s("role")), rq.s("station")
        need(station in st.stations, "Unknown station.")
        if role in ("Dashboard", "Apparatus"):
            if role == "Dashboard":
                first, last, base = "Dashboard", station, "DASH" + "".join(ch for ch in station if ch.isdigit())
            else:
                first, last = rq.s("apparatus_name"), ""
                need(0 < len(first) <= 40, "An apparatus name is required.")
                base = "".join(ch for ch in first.upper() if ch.isalnum())[:8] or "APP"
            ff = next(f for f in (base + (str(n) if n > 1 else "") for n in range(1, 10 ** 6)) if not st.by_ff(f))
        else:
            ff = rq.s("ff_no")
            need(0 < len(ff) <= 10, "FF# is required (10 characters at most).")
            need(not st.by_ff(ff), "That FF# is already in use.")
            first, last = checked_names(rq)
        a = {"account_id": st.new_id(st.accounts), "ff_no": ff, "first_name": first, "last_name": last,
             "role": role, "station": station, "access_code": st.new_code()}
        st.accounts[a["account_id"]] = a
        return revealed(a)
    a = st.accounts.get(rq.i("account_id"))
    need(a, "That account was not found.")
    if action == "rename_user":
        a["first_name"], a["last_name"] = checked_names(rq)
    elif action == "set_role":
        role = role_named(rq.s("role"))
        need(a is not me or role == "Admin", "You can't change your own role.")
        a["role"] = role
    elif action == "regenerate_code":
        a["access_code"] = st.new_code()
        return revealed(a)
    elif action == "delete_user":
        need(a is not me, "You can't delete your own account.")
        del st.accounts[a["account_id"]]
        st.family.pop(a["ff_no"], None)
    else:
        raise Fail("Unknown action.")
    return ok()


@route("api/admin-export-calls.php")
def export_calls(st, rq, me):
    admin_only(me)
    days, kind = rq.i("days"), rq.s("format").lower()
    need(days and 0 < days <= 3660, "Pick a date range.")
    need(kind in ("csv", "pdf"), "Pick CSV or PDF.")
    since = time.time() - days * DAY
    header = ["call_id", "local_call", "received_at", "incident_type", "address", "units", "status", "responses"]
    rows = [[c["call_id"], c.get("local_call") or "", st.fmt(c["received"]), c["incident_type"], c["address"],
             c.get("units") or "", c["status"], len(st.call_responses(c["call_id"]))]
            for c in sorted(st.calls.values(), key=lambda c: -c["received"]) if c["received"] >= since]
    if kind == "csv":
        body, mime = csv_text(header, rows).encode(), "text/csv"
    else:
        title = f"{st.agency['name']} - calls, last {days} days ({len(rows)})"
        body, mime = pdf([title, ""] + [" | ".join(map(str, r[:7])) for r in rows]), "application/pdf"
    token = secrets.token_urlsafe(12)
    st.exports[token] = (mime, body)
    return ok(url=f"http://{rq.host}/response/exports/{token}.{kind}")


@route("api/contact-support.php")
def contact_support(st, rq, me):
    subject, message = rq.s("subject"), rq.s("message")
    need(subject and message, "Add a subject and a message.")
    need(len(subject) <= 150 and len(message) <= 5000, "That message is too long.")
    st.support.append({"ff_no": me["ff_no"], "subject": subject, "message": message, "at": time.time()})
    return ok(ticket_id=len(st.support))


# ── Notify Others (family) ──

@route("api/family-notify-state.php")
def family_state(st, rq, me):
    crew_only(me)
    f = st.family.get(me["ff_no"], {"enabled": False, "contacts": []})
    contacts = sorted(f["contacts"], key=lambda c: c["slot"])
    return ok(enabled=f["enabled"], label=contacts[0]["label"] if contacts else "",
              contacts=[{"slot": c["slot"], "label": c["label"]} for c in contacts])


@route("api/save-family-notify.php")
def family_save(st, rq, me):
    crew_only(me)
    f = st.family.setdefault(me["ff_no"], {"enabled": False, "contacts": []})
    action, label, code = rq.s("action"), rq.s("label"), ""
    need(len(label) <= 40, "Names are limited to 40 characters.")
    if action == "enable":
        need(not f["enabled"], "Notify Others is already on.")
        code = st.new_code()
        f.update(enabled=True, contacts=[{"slot": 1, "label": label, "code": code}])
    elif action == "add_contact":
        need(f["enabled"], "Turn Notify Others on first.")
        need(len(f["contacts"]) < MAX_FAMILY, f"At most {MAX_FAMILY} contacts.")
        code = st.new_code()
        slot = min(set(range(1, MAX_FAMILY + 1)) - {c["slot"] for c in f["contacts"]})
        f["contacts"].append({"slot": slot, "label": label, "code": code})
    elif action in ("regenerate", "remove_contact"):
        c = st.contact(me["ff_no"], rq.i("slot"))
        need(f["enabled"] and c, "That contact was not found.")
        if action == "regenerate":
            code = c["code"] = st.new_code()
        else:
            need(c["slot"] != 1, "The first contact can't be removed.")
            f["contacts"].remove(c)
    elif action == "disable":
        f.update(enabled=False, contacts=[])
    else:
        raise Fail("Unknown action.")
    return ok(code=code)


@route("api/family-status.php", "family")
def family_status(st, rq, sess):
    owner, now = st.by_ff(sess["owner"]), time.time()
    went = sorted((r for r in st.responses if r["ff_no"] == owner["ff_no"] and now - r["at"] < DAY
                   and st.rtypes.get(r["response_type_id"], {}).get("is_to_station")), key=lambda r: -r["at"])
    window = st.station_of(owner).get("update_time") or 60
    last = went[0] if went else None
    responding = bool(last and now - last["at"] < window * 60 and st.calls[last["call_id"]]["status"] == "active")
    return ok(responding=responding, last_response=last and st.fmt(last["at"]), window_minutes=window,
              history=[st.fmt(r["at"]) for r in went])


@route("api/family-push-info.php", "family")
def family_push_info(st, rq, sess):
    return ok(agency=st.agency["code"], ff_no=sess["owner"])


@route("api/register-family-push.php", "family")
def register_family_push(st, rq, sess):
    player = rq.s("player_id")
    need(player, "player_id is required.")
    st.contact(sess["owner"], sess["slot"])["player_id"] = player
    return ok()


# ── FIRMS, exports and the dispatch side ──

def firms(st, parts):
    """parts = [key, source, 'w,s,e,n', days]"""
    if len(parts) != 4 or parts[0] not in st.firms["keys"]:
        return Reply(400, b"Invalid MAP_KEY.")
    sat = st.firms["sources"].get(parts[1])
    if not sat:
        return Reply(400, b"Invalid source.")
    try:
        west, south, east, north = (float(v) for v in parts[2].split(","))
        days = int(parts[3])
    except ValueError:
        return Reply(400, b"Invalid area or day range.")
    if not 1 <= days <= 10:
        return Reply(400, b"Invalid day range.")
    rows = []
    for t in sorted(st.thermal, key=lambda t: t["at"]):
        if t["source"] == parts[1] and west <= t["longitude"] <= east and south <= t["latitude"] <= north \
                and time.time() - t["at"] < days * DAY:
            utc, local = datetime.fromtimestamp(t["at"], timezone.utc), datetime.fromtimestamp(t["at"], st.tz)
            rows.append([t["latitude"], t["longitude"], t["bright_ti4"], 0.39, 0.36, utc.strftime("%Y-%m-%d"),
                         utc.strftime("%H%M"), sat, "VIIRS", t["confidence"], "2.0NRT", t["bright_ti5"], t["frp"],
                         "D" if 7 <= local.hour < 19 else "N"])
    header = ["latitude", "longitude", "bright_ti4", "scan", "track", "acq_date", "acq_time", "satellite",
              "instrument", "confidence", "version", "bright_ti5", "frp", "daynight"]
    return Reply(200, csv_text(header, rows).encode(), "text/csv; charset=utf-8")


def stub_dispatch(st, rq):
    address, lat, lng, station = rq.s("address"), rq.f("lat"), rq.f("lng"), rq.s("station") or next(iter(st.stations))
    need(address, "address is required.")
    need((lat is None) == (lng is None), "Give both lat and lng, or neither.")
    need(station in st.stations, "Unknown station.")
    cid = st.new_id(st.calls)
    st.calls[cid] = {"call_id": cid, "station": station, "status": "active", "received": time.time(),
                     "local_call": rq.s("local_call") or f"{datetime.now(st.tz):%y}-{cid:06d}",
                     "incident_type": rq.s("incident_type") or "Incident", "address": address,
                     "cross_streets": rq.s("cross_streets") or None, "lat": lat, "lng": lng,
                     "units": rq.s("units") or None, "message": rq.s("message") or None}
    return ok(call_id=cid, call=st.call_json(st.calls[cid]))


def stub_close(st, rq):
    call = st.calls.get(rq.i("call_id"))
    need(call and call["status"] == "active", "No active call with that call_id.")
    call["status"] = "closed"
    return ok(call_id=call["call_id"])


def stub_reset(st, rq):
    st.__init__(st.path)
    return ok()


STUBS = {"/stub/dispatch": stub_dispatch, "/stub/close": stub_close, "/stub/reset": stub_reset}


def handle(st, path, rq):
    who = st.session(rq.token)
    # A signed-in account's dates are written and read in its saved zone, else the agency's.
    saved = who and who[0] == "account" and st.prefs.get(who[1]["ff_no"], {}).get("timezone")
    st.tz = ZoneInfo(saved) if saved else st.agency_tz
    if path.startswith("/api/area/csv/"):
        return firms(st, path[len("/api/area/csv/"):].split("/"))
    if path in STUBS:
        return STUBS[path](st, rq) if rq.method == "POST" else Reply(405, b"POST only.")
    if path.startswith("/response/exports/"):
        export = st.exports.get(path.rsplit("/", 1)[1].split(".")[0])
        if not who or who[0] != "account" or who[1]["role"] != "Admin":
            return Reply(401, b"Sign in first.")
        return Reply(200, export[1], export[0]) if export else Reply(404, b"No such export.")
    kind, fn = ROUTES.get(path[len("/response/"):], (None, None)) if path.startswith("/response/") else (None, None)
    if not fn:
        return Reply(404, b'{"ok":false,"msg":"Not found."}', "application/json")
    if kind != "open":
        if not who:
            return Reply(401, b'{"ok":false,"msg":"Not signed in."}', "application/json")
        if who[0] != kind:
            return Reply(403, b'{"ok":false,"msg":"Not available to this account."}', "application/json")
    return fn(st, rq, who and who[1])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def do_GET(self):
        url = urlsplit(self.path)
        path = "/" + "/".join(p for p in url.path.split("/") if p)   # a base URL ending in "/" gives "//api/..."
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if "json" in self.headers.get("Content-Type", ""):
                body = json.loads(raw or b"{}")
                body = {k: "" if v is None else str(v) for k, v in body.items()}
            else:
                body = {k: v[-1] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}
        except (ValueError, AttributeError, UnicodeDecodeError):
            return self.send(Reply(400, b"Bad request body."))
        params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()} | body
        morsel = SimpleCookie(self.headers.get("Cookie", "")).get(COOKIE)
        rq = Req(params, morsel and morsel.value, self.client_address[0],
                 self.headers.get("Host") or "%s:%d" % self.server.server_address, self.command)
        with LOCK:
            try:
                reply = handle(self.state, path, rq)
            except Fail as e:
                reply = {"ok": False, "msg": str(e)}
                if path.startswith("/stub/"):
                    reply = Reply(400, json.dumps(reply).encode(), "application/json")
            except Exception:
                traceback.print_exc()
                reply = Reply(500, b"Internal error.")
        self.send(reply)

    do_POST = do_GET

    def send(self, reply):
        if isinstance(reply, dict):
            reply = Reply(200, json.dumps(reply).encode(), "application/json")
        self.send_response(reply.status)
        for name, value in reply.headers:
            self.send_header(name, value)
        self.send_header("Content-Type", reply.ctype)
        self.send_header("Content-Length", str(len(reply.body)))
        self.end_headers()
        self.wfile.write(reply.body)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("port", type=int, help="port on 127.0.0.1 (0 = pick a free one)")
    ap.add_argument("--seed", default=str(Path(__file__).with_name("seed.json")), help="starting data")
    args = ap.parse_args()
    Handler.state = State(args.seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=server.shutdown, daemon=True).start())
    print(f"listening on 127.0.0.1:{port}", flush=True)
    print(f"app backend at http://127.0.0.1:{port}/response/ ; FIRMS base URL http://127.0.0.1:{port}"
          f" (/api/area/csv/...) ; dispatch: POST http://127.0.0.1:{port}/stub/dispatch", file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
