"""Small replacement of the parcel-forwarding web service that the Gripper app talks to,
for local runs and tests.

Usage: python3 stubs/server.py [PORT] [DATA_FILE]
  PORT defaults to 0 (pick a free one); DATA_FILE defaults to data.json beside this script.
Listens on 127.0.0.1 only, prints one line "http://127.0.0.1:<port>" once listening and runs
until killed. The state is loaded from DATA_FILE and kept in memory; every answer is computed
from it and the request. Calls are form POSTs (GET /tiposEnvios); answers are JSON with
"error": 0 on success.
"""
import datetime
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import zlib
from decimal import Decimal, ROUND_HALF_UP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LB_KG = 0.45359237
DATA = {}      # the whole state, loaded from the data file
TOKENS = {}    # token -> user dict
DEVICES = {}   # token -> the dispositivo_id that signed in with it
LOCK = threading.Lock()
NEXT_ID = [0]


# ---------- helpers ----------

def fail(code, text, key="textoError"):
    return {"error": code, key: text}


def parse_kg(text):
    return float(str(text).split()[0].replace(",", "."))


def fmt_kg(value):
    return ("%.2f kg" % value).replace(".", ",")


def money(value):
    return str(Decimal(value).quantize(Decimal("0.01"), ROUND_HALF_UP))


def png(color, width=48, height=24):
    """A valid PNG of one solid colour ("#rrggbb")."""
    rgb = bytes.fromhex(color.lstrip("#"))
    raw = (b"\x00" + rgb * width) * height

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def posted_ids(form):
    """IDenvios[i] values in index order, as ints (None for unparsable ones)."""
    keys = sorted((int(m.group(1) or 0), k) for k in form for m in [re.fullmatch(r"IDenvios\[(\d*)\]", k)] if m)
    return [int(form[k]) if form[k].strip().isdigit() else None for _, k in keys]


# ---------- calls ----------

def login(form, base):
    user = next((u for u in DATA["usuarios"] if u["email"] == form.get("email", "").strip().lower()), None)
    if user is None or user["password"] != form.get("password"):
        return fail(1, "Email o contraseña incorrectos")
    token = secrets.token_hex(16)
    TOKENS[token], DEVICES[token] = user, form.get("dispositivo_id")
    return {"error": 0, "token": token, "usuario": {"nombre": user["nombre"], "apellido": user["apellido"]}}


def logout(user, form, base):
    TOKENS.pop(form.get("token"), None)
    if DEVICES.pop(form.get("token"), None) != form.get("dispositivo_id"):
        return fail(1, "Dispositivo desconocido")
    return {"error": 0}


def desktop(user, form, base):
    keys = ("id", "fecha", "mwb", "pieces", "description", "shipper", "firma", "weight", "historial")
    envios = [dict({k: e[k] for k in keys}, estado=next(s for s in DATA["estados"] if s["id"] == e["estado"]),
                   fotos=[{"url": (base if f["url"].startswith("/") else "") + f["url"]} for f in e["fotos"]])
              for e in user["envios"]]
    cants = {"almacenados": len(user["almacenados"]),
             "pendientes": sum(1 for e in user["envios"] if e.get("falta_doc") or e.get("falta_mp")),
             "ordenes": sum(1 for o in user["ordenes"] if not o["pagada"])}
    return {"error": 0, "almacenaje": user["almacenaje"], "direccion_usa": user["direccion_usa"],
            "envios": envios, "cants": cants}


def toggle_storage(user, form, base):
    if user.get("almacenaje_bloqueado"):
        return fail(1, "Su cuenta no permite cambiar el almacenaje")
    user["almacenaje"] = 0 if user["almacenaje"] else 1
    return {"error": 0, "almacenaje": user["almacenaje"]}


def calculator(form, base):
    rules = DATA["reglas"]["calculadora"]
    try:
        cost, weight, unit = float(form["costo"]), float(form["peso"]), int(form["medida"])
        rate = next(t["tarifa_kg"] for t in DATA["tiposEnvios"] if t["id"] == int(form["tipoEnvio"]))
        fee = rules["entrega"][form["entrega"]]
        kg = weight * {0: 0.001, 1: LB_KG, 2: 1.0}[unit]
    except (KeyError, ValueError, StopIteration):
        return fail(1, "Datos inválidos")
    if not (math.isfinite(cost) and math.isfinite(weight)) or cost < 0 or weight <= 0:
        return fail(1, "Datos inválidos")
    freight = round(kg * rate, 2)
    taxes = round(cost * rules["tasa_impuestos"], 2) if cost > rules["umbral_impuestos"] else 0.0
    total = round(freight + taxes + fee, 2)
    message = rules["mensaje_costo_limite"] if cost > rules["costo_limite"] else "false"
    tuples = {  # deliberately not in "order" order: the app sorts
        "total": {"label": "Total (US$)", "value": total, "order": 5},
        "entrega": {"label": "Entrega " + form["entrega"] + " (US$)", "value": fee, "order": 4},
        "flete": {"label": "Flete (US$)", "value": freight, "order": 2},
        "peso": {"label": "Peso (kg)", "value": round(kg, 2), "order": 1},
        "impuestos": {"label": "Impuestos (US$)", "value": taxes, "order": 3},
    }
    return {"error": 0, "resultado": {"mensaje": message, "tuplas": tuples}}


def orders(user, form, base):
    rate, out = Decimal(DATA["reglas"]["iva"]), []
    for o in user["ordenes"]:
        lines = [{"cant": str(l["cant"]), "descripcion": l["descripcion"], "pu": money(l["pu"]),
                  "subtotal": money(Decimal(l["cant"]) * Decimal(l["pu"]))} for l in o["lineas"]]
        subtotal = sum((Decimal(l["subtotal"]) for l in lines), Decimal(0))
        iva = Decimal(money(subtotal * rate))
        mps = [] if o["pagada"] else [
            {"link": "%s/pagar/%d/%s" % (base, o["id"], k), "logo": "%s/logos/%s.png" % (base, k),
             "nombre": DATA["medios_pago"][k]["nombre"]} for k in o["mps"]]
        out.append({"id": o["id"], "ref": o["ref"], "fecha": o["fecha"], "subtotal": money(subtotal),
                    "iva": money(iva), "total": money(subtotal + iva), "lineas": lines, "mps": mps})
    return {"error": 0, "ordenes": out}


def pending(user, form, base):
    return {"error": 0, "falta_doc": sum(1 for e in user["envios"] if e.get("falta_doc")),
            "falta_mp": sum(1 for e in user["envios"] if e.get("falta_mp"))}


PROFILE = ("id", "nombre", "apellido", "email", "direccion", "telefono", "cel", "horario", "documento",
           "IDdepartamentos", "nroTarjeta", "IDtarjetas")


def profile(user, form, base):
    return {"error": 0, "usuario": {k: user[k] for k in PROFILE}, "horarios": DATA["horarios"],
            "tarjetas": DATA["tarjetas"]}


def update_profile(user, form, base):
    address = form.get("direccion", "").strip()
    department = form.get("IDciudades", "")
    if not address:
        return fail(1, "La dirección es obligatoria")
    if not department.isdigit() or not 1 <= int(department) <= 19:
        return fail(1, "Departamento desconocido")
    if form.get("horario") not in DATA["horarios"]:
        return fail(1, "Horario desconocido")
    if form.get("IDtarjetas") not in DATA["tarjetas"]:
        return fail(1, "Tarjeta desconocida")
    user.update(direccion=address, IDdepartamentos=int(department), horario=form["horario"],
                IDtarjetas=form["IDtarjetas"])
    for field, key in (("nroTarjeta", "nroTarjeta"), ("telefono", "telefono"), ("celular", "cel")):
        if field in form:
            user[key] = form[field].strip()
    return {"error": 0}


def get_push(user, form, base):
    return {"error": 0, "push": user["push"]}


def set_push(user, form, base):
    values = {k: form["push[%s]" % k] for k in user["push"] if "push[%s]" % k in form}
    if any(v not in ("0", "1") for v in values.values()):
        return fail(1, "Valor inválido")
    user["push"].update({k: int(v) for k, v in values.items()})
    return {"error": 0}


def stored(user, form, base):
    return {"error": 0, "envios": [
        {"id": s["id"], "fecha": s["fecha"], "mwb": s["mwb"], "description": s["description"],
         "pieces": s["pieces"], "weight": s["weight"], "fob": s["fob"], "consolidado": bool(s.get("consolidado"))}
        for s in user["almacenados"]]}


def pick(user, ids):
    """The user's stored shipments with these ids, or None when any is unknown."""
    found = [next((s for s in user["almacenados"] if s["id"] == i), None) for i in ids]
    return None if not found or None in found or len(set(ids)) < len(ids) else found


def consolidate(user, form, base):
    rules = DATA["reglas"]["consolidar"]
    chosen = pick(user, posted_ids(form))
    if chosen is None:
        return fail(11, "Envío desconocido", "msg")
    if len(chosen) < 2:
        return fail(11, "Elija dos o más envíos almacenados", "msg")
    if any(s.get("consolidado") for s in chosen):
        return fail(11, "Un envío ya consolidado no puede consolidarse otra vez", "msg")
    weight = sum(parse_kg(s["weight"]) for s in chosen)
    fob = sum(float(s["fob"].replace(",", ".")) for s in chosen)
    if weight > rules["peso_maximo_kg"]:
        return fail(11, rules["mensaje_peso"], "msg")
    if form.get("confirmacion", "0") != "1" and fob > rules["fob_confirmar"]:
        return fail(12, rules["pregunta_fob"], "msg")
    NEXT_ID[0] += 1
    merged_id = NEXT_ID[0]
    merged = {"id": merged_id, "fecha": max(s["fecha"] for s in chosen), "mwb": "CONS-%d" % merged_id,
              "description": " + ".join(s["description"] for s in chosen),
              "shipper": ", ".join(dict.fromkeys(s["shipper"] for s in chosen)),
              "pieces": sum(s["pieces"] for s in chosen), "weight": fmt_kg(weight), "fob": "%.2f" % fob,
              "consolidado": True, "partes": chosen}
    first = min(user["almacenados"].index(s) for s in chosen)
    user["almacenados"] = [s for s in user["almacenados"] if s not in chosen]
    user["almacenados"].insert(first, merged)
    return {"error": 0, "id": merged_id}


def deconsolidate(user, form, base):
    chosen = pick(user, posted_ids(form))
    if chosen is None:
        return fail(11, "Envío desconocido", "msg")
    if not any(s.get("consolidado") for s in chosen):
        return fail(11, "Ninguno de los envíos elegidos está consolidado", "msg")
    result = []
    for s in user["almacenados"]:
        result += s["partes"] if s in chosen and s.get("consolidado") else [s]
    user["almacenados"] = result
    return {"error": 0}


def send(user, form, base):
    chosen = pick(user, posted_ids(form))
    if chosen is None:
        return fail(1, "Envío desconocido")
    first, today = DATA["estados"][0], datetime.date.today().isoformat()
    user["almacenados"] = [s for s in user["almacenados"] if s not in chosen]
    user["envios"][:0] = [{"id": s["id"], "fecha": today, "mwb": s["mwb"], "pieces": s["pieces"],
                           "description": s["description"], "shipper": s["shipper"], "firma": "",
                           "weight": s["weight"], "estado": first["id"], "falta_doc": False, "falta_mp": False,
                           "historial": [{"fecha": today, "estado": first["nombre"]}], "fotos": []} for s in chosen]
    return {"error": 0}


SIGNED = {"/logout": logout, "/escritorio": desktop, "/almacenar-toggle": toggle_storage,
          "/mis-ordenes": orders, "/pendientes": pending, "/usuario": profile, "/mod-usuario": update_profile,
          "/get-push-notif": get_push, "/set-push-notif": set_push, "/almacenados": stored,
          "/almacenados-consolidar": consolidate, "/almacenados-desconsolidar": deconsolidate,
          "/almacenados-enviar": send}
OPEN = {"/login": login, "/calculadora": calculator}


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def path_only(self):
        return "/" + re.sub("/+", "/", urlsplit(self.path).path).strip("/")

    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def reply(self, body, kind="application/json; charset=utf-8", code=200):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if "json" in kind else body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_form(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                raw += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return {k: v[0] for k, v in parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}

    def do_GET(self):
        path = self.path_only()
        pay = re.fullmatch(r"/pagar/(\d+)/(\w+)", path)
        if path == "/tiposEnvios":
            return self.reply([{"id": t["id"], "nombre": t["nombre"]} for t in DATA["tiposEnvios"]])
        if re.fullmatch(r"/logos/\w+\.png", path) and path[7:-4] in DATA["medios_pago"]:
            return self.reply(png(DATA["medios_pago"][path[7:-4]]["color"]), "image/png")
        if re.fullmatch(r"/fotos/[\w-]+\.png", path):
            return self.reply(png("#9e9e9e", 64, 64), "image/png")
        if pay and self.find_order(pay) is not None:
            order = self.find_order(pay)
            name = DATA["medios_pago"][pay.group(2)]["nombre"]
            state = "Pagada" if order["pagada"] else '<form method="post"><button>Pagar</button></form>'
            return self.reply('<!DOCTYPE html><html><body><h1>Orden %d</h1><p>%s</p>%s</body></html>'
                              % (order["ref"], name, state), "text/html; charset=utf-8")
        self.reply({"error": 404}, code=404)

    def find_order(self, match):
        order_id, option = int(match.group(1)), match.group(2)
        return next((o for u in DATA["usuarios"] for o in u["ordenes"]
                     if o["id"] == order_id and option in o["mps"]), None)

    def do_POST(self):
        path, form = self.path_only(), self.read_form()
        pay = re.fullmatch(r"/pagar/(\d+)/(\w+)", path)
        with LOCK:
            if pay and self.find_order(pay) is not None:
                self.find_order(pay)["pagada"] = True
                return self.reply("<!DOCTYPE html><html><body><p>Pago recibido</p></body></html>",
                                  "text/html; charset=utf-8")
            if path in OPEN:
                return self.reply(OPEN[path](form, self.base()))
            if path not in SIGNED:
                return self.reply({"error": 404}, code=404)
            user = TOKENS.get(form.get("token", ""))
            if user is None:
                return self.reply(fail(2, "Sesión inválida o vencida"))
            try:
                answer = SIGNED[path](user, form, self.base())
            except (KeyError, ValueError, TypeError):
                answer = fail(1, "Pedido inválido")
            self.reply(answer)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                                  "data.json")
    with open(data_file, encoding="utf-8") as f:
        DATA.update(json.load(f))
    NEXT_ID[0] = max([0] + [s["id"] for u in DATA["usuarios"] for s in u["envios"] + u["almacenados"]
                             + [p for a in u["almacenados"] for p in a.get("partes", [])]])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
