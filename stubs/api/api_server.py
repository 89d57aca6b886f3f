#!/usr/bin/env python3
"""Stand-in for the product's web API and its sign-in service (not the real service).

A small replacement, Python 3 standard library only, listening on 127.0.0.1 only, so the app's
event push can be tried and tested here:

  POST /api/token       sign-in stand-in: hands out a bearer token (form field DeviceId optional)
                        -> {"access_token": "...", "token_type": "bearer"}
  POST /api/events/new  form field "Events" = one event's JSON object as EventPusher builds it;
                        needs "Authorization: Bearer <token from /api/token>"; checks the fields,
                        stores the event (again under the same CreatorGuid: replaced, same id),
                        gives it an API id and answers {"Events": [<stored event>]}
  GET  /api/events      {"Events": [every stored event]} (for checks)

The stored event is what the app sent plus "EventId" (its API id); a shot's "ShotId" is its own
API id too, and its ShotAngle and ShotDistance are numbers (null is stored as 0). Errors answer
400/401/404 with {"Message": "..."}.

Run:  python3 stubs/api/api_server.py [PORT]    (PORT defaults to 8765)
The app's API setting (pref_api_url) then is http://127.0.0.1:PORT/api/
"""
import argparse
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

COMMON_FIELDS = ["DeviceId", "Sport", "EventType", "CreatorGuid", "TeamSeasonId", "PlayNumberInGame",
                 "EventNumberInPlay", "GameId", "IsScoringPlay", "Points", "OnBehalfOfTeamSeasonId",
                 "QuarterNumber", "QuarterSecondsRemaining"]
NOT_NULL = ["DeviceId", "EventType", "CreatorGuid", "TeamSeasonId", "GameId",
            "QuarterNumber", "QuarterSecondsRemaining"]
# EventType -> the fields that type carries besides the common ones.
TYPE_FIELDS = {
    "GameClock": ["GameClockEventType"],
    "Adjust": ["PlayerId", "Reason"],
    "Assist": ["PlayerId", "ShotId"],
    "Block": ["PlayerId", "BlockedPlayerId", "ShotId"],
    "Custom": ["PlayerId", "Name"],
    "Shot": ["PlayerId", "AttemptedPoints", "ShotAngle", "ShotDistance", "ShotMade", "WasSuccessful"],
    "Rebound": ["PlayerId", "IsOffensive", "ShotId"],
    "Turnover": ["PlayerId"],
    "Foul": ["PlayerId", "IsTechnical"],
    "Steal": ["PlayerId", "StolenFromPlayerId"],
}


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.tokens = set()
        self.events = {}  # CreatorGuid -> stored event
        self.next_id = 1

    def save(self, event):
        with self.lock:
            old = self.events.get(event["CreatorGuid"])
            if old is None:
                event["EventId"] = self.next_id
                self.next_id += 1
            else:
                event["EventId"] = old["EventId"]
            if event["EventType"] == "Shot":
                event["ShotId"] = event["EventId"]
                # angle and distance are kept as numbers: a shot sent without them has 0
                event["ShotAngle"], event["ShotDistance"] = event["ShotAngle"] or 0, event["ShotDistance"] or 0
            self.events[event["CreatorGuid"]] = event
            return event


def check_event(event):
    """The reason the event is refused, or None."""
    if not isinstance(event, dict):
        return "Events must be one JSON object"
    event_type = event.get("EventType")
    if event_type not in TYPE_FIELDS:
        return "Unknown EventType: %r" % (event_type,)
    missing = [f for f in COMMON_FIELDS + TYPE_FIELDS[event_type] if f not in event]
    if missing:
        return "Missing fields: " + ", ".join(missing)
    nulls = [f for f in NOT_NULL if event[f] is None]
    if nulls:
        return "Fields must not be null: " + ", ".join(nulls)
    return None


class Handler(BaseHTTPRequestHandler):
    store = None  # set by make_server

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_form(self):
        length = int(self.headers.get("Content-Length") or 0)
        text = self.rfile.read(length).decode("utf-8")
        return {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}

    def do_GET(self):
        if self.path.split("?")[0] == "/api/events":
            with self.store.lock:
                events = list(self.store.events.values())
            self.answer(200, {"Events": events})
        else:
            self.answer(404, {"Message": "No such resource: " + self.path})

    def do_POST(self):
        path = self.path.split("?")[0]
        if path == "/api/token":
            self.read_form()
            token = secrets.token_hex(16)
            with self.store.lock:
                self.store.tokens.add(token)
            self.answer(200, {"access_token": token, "token_type": "bearer"})
        elif path == "/api/events/new":
            auth = self.headers.get("Authorization") or ""
            if not auth.startswith("Bearer ") or auth[len("Bearer "):] not in self.store.tokens:
                self.answer(401, {"Message": "Authorization has been denied for this request."})
                return
            form = self.read_form()
            if "Events" not in form:
                self.answer(400, {"Message": "Missing form field: Events"})
                return
            try:
                event = json.loads(form["Events"])
            except ValueError as e:
                self.answer(400, {"Message": "Events is not JSON: %s" % e})
                return
            problem = check_event(event)
            if problem:
                self.answer(400, {"Message": problem})
                return
            self.answer(200, {"Events": [self.store.save(event)]})
        else:
            self.answer(404, {"Message": "No such resource: " + self.path})

    def log_message(self, fmt, *args):
        if os.environ.get("API_STUB_QUIET") != "1":
            super().log_message(fmt, *args)


def make_server(port):
    handler = type("BoundHandler", (Handler,), {"store": Store()})
    return ThreadingHTTPServer(("127.0.0.1", port), handler)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the web API and sign-in service.")
    parser.add_argument("port", nargs="?", type=int, default=8765)
    args = parser.parse_args()
    server = make_server(args.port)
    print("API stand-in listening on http://127.0.0.1:%d/api/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
