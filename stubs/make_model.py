#!/usr/bin/env python3
# Stand-in for the app's fruit-detection model: writes a tiny valid ONNX file (stubs/model.onnx)
# for local runs and tests. Hand-encodes the ONNX protobuf (no onnx package needed), then decodes
# the written bytes back with its own reader and evaluates the graph on a synthetic picture.
#
# Graph (opset 13, ir_version 8): input "images" float[1,3,640,640] (RGB, 0..1, NCHW)
#   AveragePool 32x32/32 -> [1,3,20,20] cell colours
#   Conv 1x1 (cell weights + bias) -> [1,1,20,20];  ReduceMean(H,W) + Conv 1x1 -> [1,1,1,1]
#   Sub -> Sigmoid -> Reshape [1,1,400];  Concat(boxes[1,4,400], conf, axis=1)
# output "output0" float[1,5,400]: rows cx, cy, w, h (input pixels) and a score per anchor,
# the YOLOv8 layout FruitDetector decodes (rows < cols). Score = sigmoid(k1*(R-G)
# + k2*(luma_cell - luma_image) + b): reddish or contrasting cells pass 0.35, flat grey does not.
import math
import os
import struct
import sys

GRID, STRIDE, BOX = 20, 32, 48.0
K1, K2, BIAS = 6.0, 8.0, -1.0
LUMA = (0.299, 0.587, 0.114)
FLOAT, INT64 = 1, 7  # TensorProto.DataType
AT_INT, AT_INTS = 2, 7  # AttributeProto.AttributeType


# ---------- encoder (protobuf wire format) ----------
def varint(n):
    n &= (1 << 64) - 1
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def fv(field, v):  # varint field
    return varint(field << 3) + varint(v)


def fb(field, data):  # length-delimited field
    if isinstance(data, str):
        data = data.encode()
    return varint(field << 3 | 2) + varint(len(data)) + data


def tensor(name, dims, dtype, values):
    fmt = "<%d%s" % (len(values), "f" if dtype == FLOAT else "q")
    return b"".join(fv(1, d) for d in dims) + fv(2, dtype) + fb(8, name) + fb(9, struct.pack(fmt, *values))


def attr_ints(name, ints):
    return fb(1, name) + b"".join(fv(8, i) for i in ints) + fv(20, AT_INTS)


def attr_int(name, i):
    return fb(1, name) + fv(3, i) + fv(20, AT_INT)


def node(op, inputs, outputs, name, attrs=()):
    return (b"".join(fb(1, i) for i in inputs) + b"".join(fb(2, o) for o in outputs)
            + fb(3, name) + fb(4, op) + b"".join(fb(5, a) for a in attrs))


def value_info(name, dims):
    shape = b"".join(fb(1, fv(1, d)) for d in dims)
    return fb(1, name) + fb(2, fb(1, fv(1, FLOAT) + fb(2, shape)))


def build_model():
    n = GRID * GRID
    boxes = []
    for row in range(4):  # cx, cy, w, h; anchor index = i*GRID + j (same order as Reshape)
        for i in range(GRID):
            for j in range(GRID):
                boxes.append((STRIDE * j + STRIDE / 2, STRIDE * i + STRIDE / 2, BOX, BOX)[row])
    w_cell = [K1 + K2 * LUMA[0], -K1 + K2 * LUMA[1], K2 * LUMA[2]]
    w_glob = [K2 * c for c in LUMA]
    inits = [
        tensor("w_cell", [1, 3, 1, 1], FLOAT, w_cell),
        tensor("b_cell", [1], FLOAT, [BIAS]),
        tensor("w_glob", [1, 3, 1, 1], FLOAT, w_glob),
        tensor("conf_shape", [3], INT64, [1, 1, n]),
        tensor("boxes", [1, 4, n], FLOAT, boxes),
    ]
    nodes = [
        node("AveragePool", ["images"], ["pooled"], "pool",
             [attr_ints("kernel_shape", [STRIDE, STRIDE]), attr_ints("strides", [STRIDE, STRIDE])]),
        node("Conv", ["pooled", "w_cell", "b_cell"], ["cell_logit"], "cell_conv"),
        node("ReduceMean", ["pooled"], ["img_mean"], "img_mean",
             [attr_ints("axes", [2, 3]), attr_int("keepdims", 1)]),
        node("Conv", ["img_mean", "w_glob"], ["img_logit"], "img_conv"),
        node("Sub", ["cell_logit", "img_logit"], ["logit"], "sub"),
        node("Sigmoid", ["logit"], ["prob"], "sigmoid"),
        node("Reshape", ["prob", "conf_shape"], ["conf"], "reshape"),
        node("Concat", ["boxes", "conf"], ["output0"], "concat", [attr_int("axis", 1)]),
    ]
    graph = (b"".join(fb(1, x) for x in nodes) + fb(2, "detector")
             + b"".join(fb(5, t) for t in inits)
             + fb(11, value_info("images", [1, 3, 640, 640]))
             + fb(12, value_info("output0", [1, 5, n])))
    opset = fb(1, "") + fv(2, 13)
    return fv(1, 8) + fb(2, "make_model") + fb(3, "1") + fv(5, 1) + fb(7, graph) + fb(8, opset)


# ---------- decoder (independent of the encoder above) ----------
def parse(buf):
    """Return {field: [values]}; varints as int, fixed32 as raw 4 bytes, length-delimited as bytes."""
    out, pos = {}, 0

    def rv():
        nonlocal pos
        shift = res = 0
        while True:
            b = buf[pos]
            pos += 1
            res |= (b & 0x7F) << shift
            shift += 7
            if not b & 0x80:
                return res

    while pos < len(buf):
        key = rv()
        field, wt = key >> 3, key & 7
        if wt == 0:
            val = rv()
        elif wt == 2:
            ln = rv()
            val = bytes(buf[pos:pos + ln])
            pos += ln
            if pos > len(buf):
                raise ValueError("truncated field %d" % field)
        elif wt == 5:
            val, pos = bytes(buf[pos:pos + 4]), pos + 4
        elif wt == 1:
            val, pos = bytes(buf[pos:pos + 8]), pos + 8
        else:
            raise ValueError("bad wire type %d" % wt)
        out.setdefault(field, []).append(val)
    return out


def s(v):
    return v.decode()


def signed(v):
    return v - (1 << 64) if v >= 1 << 63 else v


def decode_model(data):
    m = parse(data)
    g = parse(m[7][0])
    model = {"ir_version": m[1][0], "opset": [(s(parse(o).get(1, [b""])[0]), parse(o)[2][0]) for o in m[8]]}

    def vi(b):
        p = parse(b)
        t = parse(parse(p[2][0])[1][0])
        dims = [signed(parse(d)[1][0]) for d in parse(t[2][0]).get(1, [])]
        return s(p[1][0]), t[1][0], dims

    inits = {}
    for tb in g.get(5, []):
        t = parse(tb)
        dims = [signed(d) for d in t.get(1, [])]
        raw = t[9][0]
        fmt = "f" if t[2][0] == FLOAT else "q"
        count = len(raw) // struct.calcsize(fmt)
        if count != math.prod(dims):
            raise ValueError("initializer %s: %d values for dims %s" % (s(t[8][0]), count, dims))
        inits[s(t[8][0])] = (dims, list(struct.unpack("<%d%s" % (count, fmt), raw)))
    nodes = []
    for nb in g.get(1, []):
        p = parse(nb)
        attrs = {}
        for ab in p.get(5, []):
            a = parse(ab)
            attrs[s(a[1][0])] = [signed(x) for x in a[8]] if a[20][0] == AT_INTS else signed(a[3][0])
        nodes.append((s(p[4][0]), [s(x) for x in p.get(1, [])], [s(x) for x in p.get(2, [])], attrs))
    model.update(inputs=[vi(b) for b in g[11]], outputs=[vi(b) for b in g[12]], inits=inits, nodes=nodes)
    return model


# ---------- tiny reference evaluator for the ops used (flat lists + shapes) ----------
def run(model, image):
    env = {k: v for k, v in model["inits"].items()}
    env[model["inputs"][0][0]] = ([1, 3, 640, 640], image)
    sig = lambda x: 1.0 / (1.0 + math.exp(-x))
    for op, ins, outs, at in model["nodes"]:
        a = env[ins[0]]
        if op == "AveragePool":
            (n, c, h, w), d = a
            kh, kw = at["kernel_shape"]
            sh, sw = at["strides"]
            oh, ow = (h - kh) // sh + 1, (w - kw) // sw + 1
            res = [0.0] * (c * oh * ow)
            for ch in range(c):
                for y in range(h):
                    oy = y // sh
                    if oy >= oh:
                        continue
                    base = (ch * h + y) * w
                    for ox in range(ow):
                        res[(ch * oh + oy) * ow + ox] += sum(d[base + ox * sw: base + ox * sw + kw])
            env[outs[0]] = ([n, c, oh, ow], [v / (kh * kw) for v in res])
        elif op == "Conv":  # 1x1, one output channel
            (n, c, h, w), d = a
            wt = env[ins[1]][1]
            b = env[ins[2]][1][0] if len(ins) > 2 else 0.0
            env[outs[0]] = ([n, 1, h, w], [b + sum(wt[ch] * d[ch * h * w + i] for ch in range(c)) for i in range(h * w)])
        elif op == "ReduceMean":
            (n, c, h, w), d = a
            assert at["axes"] == [2, 3] and at["keepdims"] == 1
            env[outs[0]] = ([n, c, 1, 1], [sum(d[ch * h * w:(ch + 1) * h * w]) / (h * w) for ch in range(c)])
        elif op == "Sub":
            b = env[ins[1]]
            assert len(b[1]) == 1
            env[outs[0]] = (a[0], [x - b[1][0] for x in a[1]])
        elif op == "Sigmoid":
            env[outs[0]] = (a[0], [sig(x) for x in a[1]])
        elif op == "Reshape":
            shape = env[ins[1]][1]
            assert math.prod(shape) == len(a[1])
            env[outs[0]] = (list(shape), a[1])
        elif op == "Concat":
            b = env[ins[1]]
            assert at["axis"] == 1 and a[0][0] == b[0][0] == 1 and a[0][2] == b[0][2]
            env[outs[0]] = ([1, a[0][1] + b[0][1], a[0][2]], a[1] + b[1])
        else:
            raise ValueError("unexpected op " + op)
    return env[model["outputs"][0][0]]


def synthetic_picture():
    """Green foliage with darker reddish bunches and a bright band at the top, as NCHW floats."""
    W = H = 640
    r, g, b = [0.0] * (W * H), [0.0] * (W * H), [0.0] * (W * H)
    blobs = [(200, 330, 70), (420, 300, 60), (310, 470, 55)]
    for y in range(H):
        for x in range(W):
            i = y * W + x
            if y < 90:
                px = (0.80, 0.85, 0.90)
            else:
                px = (0.22 + 0.05 * math.sin(x / 23.0), 0.42 + 0.05 * math.cos(y / 17.0), 0.18)
                for bx, by, br in blobs:
                    if (x - bx) ** 2 + (y - by) ** 2 < br * br:
                        px = (0.55, 0.20, 0.12)
            r[i], g[i], b[i] = px
    return r + g + b


def count_detections(out, thr=0.35):
    (_, rows, n), d = out
    kept = []
    for k in range(n):
        conf = d[4 * n + k]
        w, h = d[2 * n + k], d[3 * n + k]
        if conf >= thr and w >= 15 and h >= 15:
            kept.append(k)
    return kept


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "model.onnx")
    data = build_model()
    with open(path, "wb") as f:
        f.write(data)
    with open(path, "rb") as f:
        model = decode_model(f.read())
    assert model["ir_version"] == 8 and model["opset"] == [("", 13)], model["opset"]
    assert model["inputs"] == [("images", FLOAT, [1, 3, 640, 640])], model["inputs"]
    assert model["outputs"] == [("output0", FLOAT, [1, 5, GRID * GRID])], model["outputs"]
    print("wrote %s (%d bytes), ir_version %d, opset %s" % (path, len(data), model["ir_version"], model["opset"]))
    for op, ins, outs, at in model["nodes"]:
        print("  %-11s %s -> %s %s" % (op, ins, outs, at or ""))
    grey = run(model, [0.5] * (3 * 640 * 640))
    out = run(model, synthetic_picture())
    assert out[0] == [1, 5, GRID * GRID], out[0]
    hits = count_detections(out)
    print("output shape %s; flat grey picture: %d boxes >= 0.35; synthetic picture: %d boxes >= 0.35 (max score %.3f)"
          % (out[0], len(count_detections(grey)), len(hits), max(out[1][4 * 400:])))
    assert not count_detections(grey) and 0 < len(hits) < GRID * GRID


if __name__ == "__main__":
    main()
