#!/usr/bin/env python3
"""Stand-in for the app's own backend, which can't be had (not the real service).

Run: python3 stubs/server.py [--port 18080]   (listens on 127.0.0.1 only; standard library only)
Answers every call of the app's Retrofit interface (mvvm/model/net/api/Api.kt) with
{"code": .., "msg": .., "data": ..}; code 200 is success. State lives in memory only:
verify codes (printed to this log), users and tokens, word of the day with likes and shares,
online users and locked minutes (from syncOnline), orders (created unpaid), rooms.
Seed data (words, prices, rooms, lock backgrounds) is read from seed.json beside this file.
Paths under /test/ are for the tests only: /test/last_code?phone=, /test/pay_latest?userId=|token=
(marks that user's latest order paid), /test/fail?path=&count= (the next calls to path answer HTTP 503).
Pictures (word images, lock backgrounds) are served from /img/ as plain one-colour placeholders.
"""
import json
import os
import random
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as f:
    SEED = json.load(f)
ONLINE_SECS = 300
PAGE = 10
NEED_LOGIN = "登录已失效，请重新登录"
LOCK = threading.Lock()
BASE = "http://127.0.0.1:18080/"
codes, users, tokens, by_login, stars, shares, online, minutes, orders, fails = {}, {}, {}, {}, {}, {}, {}, {}, [], {}
BGS = [{"id": i, "url": SEED["lockBgs"]["url"].format(id=i), "style": s}
       for n, s in enumerate(SEED["lockBgs"]["styles"])
       for i in range(n * SEED["lockBgs"]["perStyle"] + 1, (n + 1) * SEED["lockBgs"]["perStyle"] + 1)]


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def now_ms():
    return int(time.time() * 1000)


def num(p, key, default=0):
    try:
        return int(p.get(key, default))
    except ValueError:
        raise ApiError(10000, "参数%s不正确" % key)


def login_user(key, username, avatar):
    """Gets the user under key, or makes one (with a token and an unlock password)."""
    new = key not in by_login
    if new:
        uid = len(users) + 1
        users[uid] = {"userId": uid, "username": username, "avatar": avatar, "token": secrets.token_hex(16),
                      "unlockPwd": "%06d" % random.randint(0, 999999), "vipState": 0, "vipEndTime": 0,
                      "created": date.today(), "joined": [r["roomId"] for r in SEED["rooms"] if r.get("default")]}
        tokens[users[uid]["token"]] = uid
        by_login[key] = uid
    u = users[by_login[key]]
    return {k: u[k] for k in ("userId", "username", "token", "vipState", "vipEndTime", "avatar", "unlockPwd")} | \
        {"type": 1 if new else 0}


def day_minutes(uid, day):
    return len([m for m in minutes.get(uid, ()) if m[0] == day])


def detail(uid, day):
    u = users[uid]
    return {"userId": uid, "username": u["username"], "avatar": u["avatar"], "minutes": day_minutes(uid, day)}


def top(day):
    return sorted((detail(uid, day) for uid in users if day_minutes(uid, day) > 0), key=lambda d: -d["minutes"])[:50]


def online_now():
    return [uid for uid, t in online.items() if time.time() - t < ONLINE_SECS]


def room(r):
    return {k: r[k] for k in ("roomId", "name", "type", "levelCount")} | \
        {"memberCount": r["memberCount"] + sum(r["roomId"] in u["joined"] for u in users.values())}


# ---- handlers: (params, user or None) -> data, or raise ApiError ----

def get_verify_code(p, u):
    phone = p.get("phone", "")
    if not re.fullmatch(r"1\d{10}", phone):
        raise ApiError(10001, "手机号格式不正确")
    code = "".join(random.choice("0123456789") for _ in range(random.randint(4, 6)))
    codes[phone] = (code, time.time())
    print("verify code for %s (type %s): %s" % (phone, p.get("type", "0"), code), flush=True)


def verify_code(p, u):
    phone, rec = p.get("phone", ""), codes.get(p.get("phone", ""))
    if not rec or rec[0] != p.get("code") or time.time() - rec[1] > 300:
        raise ApiError(10002, "验证码错误或已过期")
    del codes[phone]
    return login_user("phone:" + phone, "用户" + phone[-4:], "")


def social_login(p, u):
    if not p.get("uid"):
        raise ApiError(10003, "授权信息不完整")
    return login_user("social:%s:%s" % (p.get("type", "0"), p["uid"]), p.get("username", ""), p.get("avatar", ""))


def user_info(p, u):
    return {k: u[k] for k in ("userId", "username", "avatar", "vipState", "vipEndTime")} | \
        {"hasJoinedDays": (date.today() - u["created"]).days + 1}


def sync_online(p, u):
    online[u["userId"]] = time.time()
    minutes.setdefault(u["userId"], set()).add((date.today(), int(time.time() // 60)))


def word_today(p, u):
    w = SEED["words"][date.today().toordinal() % len(SEED["words"])]
    s = stars.get(w["id"], set())
    return {"wellKnowWordRepositoryId": w["id"], "isStar": u["userId"] in s, "star": len(s),
            "share": shares.get(w["id"], 0), "hasJoinedDays": user_info(p, u)["hasJoinedDays"],
            "onlineNumber": len(online_now()), "word": w["word"], "author": w["author"], "imgUrl": BASE + w["imgUrl"]}


def word_id(p):
    wid = num(p, "id")
    if wid not in [w["id"] for w in SEED["words"]]:
        raise ApiError(40030, "名言不存在")
    return wid


def like_word(p, u):
    s = stars.setdefault(word_id(p), set())
    s.symmetric_difference_update({u["userId"]})


def share_word(p, u):
    wid = word_id(p)
    shares[wid] = shares.get(wid, 0) + 1


def read_launch(p, u):
    if num(p, "id") not in SEED["launchMsgs"]:
        raise ApiError(40040, "消息不存在")


def money(p, u):
    return {"list": [{k: x[k] for k in ("id", "name", "originalPrice", "currentPrice")} for x in SEED["prices"]]}


def new_order(u, kind, amount, name):
    o = {"orderId": "S%06d" % (len(orders) + 1), "userId": u["userId"], "kind": kind, "amount": amount,
         "name": name, "paid": False, "payTime": 0}
    orders.append(o)
    return o


def vip_order(p, u):
    amount = num(p, "amount")
    price = next((x for x in SEED["prices"] if x["currentPrice"] == amount), None)
    if not price:
        raise ApiError(40050, "价格不存在")
    return new_order(u, 0, amount, price["name"])


def unlock_order(p, u):
    amount = num(p, "amount")
    if amount <= 0:
        raise ApiError(40051, "金额不正确")
    return new_order(u, 1, amount, "强制解锁")


def alipay(o):
    return {"order": "app_id=stub&out_trade_no=%s&total_amount=%d" % (o["orderId"], o["amount"])}


def wx(o):
    return {"appId": "wx_stub", "partnerId": "stub", "prepayId": o["orderId"], "packageValue": "Sign=WXPay",
            "nonceStr": secrets.token_hex(8), "timeStamp": str(int(time.time())), "sign": secrets.token_hex(16)}


def latest_order(uid):
    return next((o for o in reversed(orders) if o["userId"] == uid), None)


def query_order(p, u):
    o = latest_order(u["userId"])
    if not o:
        raise ApiError(40060, "没有订单")
    if not o["paid"]:
        raise ApiError(40061, "未支付")
    return {"orderId": o["orderId"]}


def buy_history(p, u):
    return [{"orderId": o["orderId"], "name": o["name"], "amount": o["amount"], "payTime": o["payTime"],
             "type": o["kind"]} for o in orders if o["userId"] == u["userId"] and o["paid"]]


def check_pwd(p, u):
    if p.get("pwd") != u["unlockPwd"]:
        raise ApiError(40070, "密码错误")
    return {"pwd": p["pwd"]}


def lock_bgs(p, u):
    style, last, count = num(p, "style"), num(p, "lastId"), num(p, "count", 20)
    return [dict(b, url=BASE + b["url"]) for b in BGS if b["style"] == style and b["id"] > last][:max(count, 0)]


def my_trend(p, u):
    day = date.today() + timedelta(days=num(p, "day"))
    mine = day_minutes(u["userId"], day)
    return {"trend": 1 + sum(day_minutes(uid, day) > mine for uid in users)}


def lock_length(p, u):
    return [day_minutes(u["userId"], date.today() - timedelta(days=d)) for d in range(6, -1, -1)]


def all_rooms(p, u):
    t, last_id, last_level = num(p, "type"), num(p, "lastRoomId"), num(p, "lastLevelCount")
    rs = sorted((r for r in SEED["rooms"] if t == 0 or r["type"] == t), key=lambda r: (-r["levelCount"], -r["roomId"]))
    if last_id:
        rs = [r for r in rs if (r["levelCount"], r["roomId"]) < (last_level, last_id)]
    return [room(r) for r in rs[:PAGE]]


def joined_rooms(p, u):
    return [{"roomId": r["roomId"], "name": r["name"], "memberCount": room(r)["memberCount"]}
            for r in SEED["rooms"] if r["roomId"] in u["joined"]]


# path -> (handler, needs a logged-in user)
ROUTES = {
    "/user/getVerifyCode": (get_verify_code, False), "/user/verifyCode": (verify_code, False),
    "/user/socialLogin": (social_login, False), "/user/info": (user_info, True),
    "/user/syncOnline": (sync_online, True), "/launch/read": (read_launch, False),
    "/word/today": (word_today, True), "/word/like": (like_word, True), "/word/share": (share_word, True),
    "/vip/money": (money, False), "/vip/buyHistory": (buy_history, True),
    "/order/alipay": (lambda p, u: alipay(vip_order(p, u)), True),
    "/order/wx": (lambda p, u: wx(vip_order(p, u)), True),
    "/order/alipayForceUnlock": (lambda p, u: alipay(unlock_order(p, u)), True),
    "/order/wxForceUnlock": (lambda p, u: wx(unlock_order(p, u)), True),
    "/order/query": (query_order, True), "/lock/checkForceUnlockPwd": (check_pwd, True),
    "/lock/bgs": (lock_bgs, False), "/offTime/myTrend": (my_trend, True),
    "/offTime/todayTop": (lambda p, u: top(date.today()), True),
    "/offTime/yesterdayTop": (lambda p, u: top(date.today() - timedelta(days=1)), True),
    "/offTime/todayTrend": (lambda p, u: sorted((detail(uid, date.today()) for uid in online_now()),
                                                key=lambda d: -online[d["userId"]]), True),
    "/offTime/lockLength": (lock_length, True),
    "/room/all": (all_rooms, False), "/room/joined": (joined_rooms, True),
}


def test_endpoint(path, p):
    if path == "/test/last_code":
        return codes.get(p.get("phone"), (None,))[0]
    if path == "/test/pay_latest":
        uid = int(p["userId"]) if "userId" in p else tokens.get(p.get("token"))
        o = latest_order(uid)
        if not o:
            raise ApiError(40060, "没有订单")
        o.update(paid=True, payTime=now_ms())
        if o["kind"] == 0:
            u, days = users[uid], next(x["days"] for x in SEED["prices"] if x["currentPrice"] == o["amount"])
            u.update(vipState=1, vipEndTime=max(u["vipEndTime"], now_ms()) + days * 86400000)
        return {"orderId": o["orderId"]}
    if path == "/test/fail":
        fails[p["path"]] = num(p, "count", 1)
        return None
    raise ApiError(404, "没有这个接口")


def png(name):
    """A 64x36 picture of one colour, the colour taken from the name."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(zlib.crc32(name.encode()) >> s & 0xFF for s in (0, 8, 16)) * 64
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 36, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 36)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlparse(self.path)
        if url.path.startswith("/img/"):
            return self.send(png(url.path), "image/png")
        p = {k: v[0] for k, v in parse_qs(url.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            p.update({k: v[0] for k, v in parse_qs(self.rfile.read(n).decode("utf-8")).items()})
        with LOCK:
            if fails.get(url.path, 0) > 0:
                fails[url.path] -= 1
                return self.send_error(503, "Service Unavailable")
            try:
                if url.path.startswith("/test/"):
                    data = test_endpoint(url.path, p)
                elif url.path not in ROUTES:
                    raise ApiError(404, "没有这个接口")
                else:
                    handler, needs_user = ROUTES[url.path]
                    user = users.get(tokens.get(self.headers.get("token", "")))
                    if needs_user and not user:
                        raise ApiError(20002, NEED_LOGIN)
                    data = handler(p, user)
                body = {"code": 200, "msg": "成功", "data": data}
            except ApiError as e:
                body = {"code": e.code, "msg": e.msg, "data": None}
        self.send(json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, raw, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    do_GET = do_POST = answer


if __name__ == "__main__":
    port = int(sys.argv[-1]) if len(sys.argv) > 1 else 18080
    BASE = "http://127.0.0.1:%d/" % port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("stub server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
