#!/usr/bin/env python3
"""Build step run before Maven: puts the Android libraries on Maven's class path and links resources.

Maven alone can't take the androidx graph (exact-version pins between siblings, AARs named without
<type>aar</type>, Kotlin-multiplatform roots that hold no classes, AARs never put on a class path).
This script
  1. walks the POMs of the libraries in tools/android-libs.txt the way Gradle does (the highest
     version asked for anywhere wins; a POM's same-group dependencyManagement is a version floor;
     a multiplatform root is replaced by its -android / -jvm variant),
  2. downloads every artifact into ~/.m2, and for each AAR writes its classes (classes.jar merged
     with libs/*.jar) as a jar beside it and unpacks its res/ and R.txt,
  3. writes two flat POMs (main and test) that list each artifact at its exact version with
     exclusions *:*; pom.xml depends on them through -Dandroid.deps.version in .mvn/maven.config,
  4. runs Debian's aapt over the app's res and every AAR's res: target/resources.ap_, and the R
     classes of the libraries (the app keeps its own R.java, its ids pinned in res/values/public.xml).
"""
import hashlib, io, os, re, shutil, subprocess, sys, urllib.request, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
CENTRAL = "https://repo1.maven.org/maven2"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FLAT_GROUP = "local.android-deps"
FRAMEWORK_API = 29


def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((1, int(p), ""))
        else:
            out.append((0, 0, p))
    # a release sorts after its pre-releases
    if all(t[0] == 1 for t in out):
        out.append((2, 0, ""))
    return out


def plain_version(v):
    v = v.strip()
    if v[:1] in "[(":
        bounds = [b.strip() for b in v.strip("[]()").split(",")]
        v = next(b for b in bounds if b)
    return v


def path_of(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def fetch(g, a, v, ext, optional=False):
    dest = path_of(g, a, v, ext)
    if os.path.exists(dest):
        return dest
    url = f"{CENTRAL}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    try:
        with urllib.request.urlopen(url, timeout=60) as r:
            data = r.read()
    except Exception:
        if optional:
            return None
        raise SystemExit(f"cannot download {url}")
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest + ".part", "wb") as f:
        f.write(data)
    os.replace(dest + ".part", dest)
    return dest


def strip_ns(root):
    for el in root.iter():
        if "}" in el.tag:
            el.tag = el.tag.split("}", 1)[1]
    return root


_poms = {}


def pom(g, a, v):
    key = (g, a, v)
    if key not in _poms:
        path = fetch(g, a, v, "pom", optional=True)
        _poms[key] = strip_ns(ET.parse(path).getroot()) if path else None
    return _poms[key]


def text(el, tag, default=None):
    x = el.find(tag)
    return x.text.strip() if x is not None and x.text else default


def effective(g, a, v):
    """Properties, dependencyManagement and dependencies of a POM with its parents applied."""
    root = pom(g, a, v)
    if root is None:
        return None
    props, managed, deps = {}, {}, []
    parent = root.find("parent")
    if parent is not None:
        pe = effective(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
        if pe:
            props.update(pe["props"])
            managed.update(pe["managed"])
    props.update({"project.version": v, "version": v, "project.groupId": g})
    for p in root.findall("properties/*"):
        props[p.tag] = (p.text or "").strip()

    def sub(s):
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
        return s

    own_managed = {}
    for d in root.findall("dependencyManagement/dependencies/dependency"):
        dg, da, dv = sub(text(d, "groupId", "")), sub(text(d, "artifactId", "")), sub(text(d, "version", ""))
        if text(d, "scope") == "import":
            continue
        managed[(dg, da)] = dv
        own_managed[(dg, da)] = dv
    for d in root.findall("dependencies/dependency"):
        scope = text(d, "scope", "compile")
        if scope not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
        dv = text(d, "version")
        dv = sub(dv) if dv else managed.get((dg, da))
        if dv:
            deps.append((dg, da, plain_version(dv)))
    return {"props": props, "managed": managed, "own_managed": own_managed, "deps": deps,
            "packaging": text(root, "packaging", "jar")}


def resolve(roots):
    chosen, floors, done = {}, {}, set()
    queue = []

    def ask(g, a, v):
        v = max([v, floors.get((g, a), v)], key=vkey)
        cur = chosen.get((g, a))
        if cur is None or vkey(v) > vkey(cur):
            chosen[(g, a)] = v
            queue.append((g, a, v))

    for g, a, v in roots:
        ask(g, a, v)
    while queue:
        g, a, v = queue.pop()
        if chosen.get((g, a)) != v or (g, a, v) in done:
            continue
        done.add((g, a, v))
        e = effective(g, a, v)
        if e is None:  # only Google's repository has it: a higher version asked for elsewhere wins
            continue
        for (mg, ma), mv in e["own_managed"].items():
            if mg == g and mv and "$" not in mv:
                mv = plain_version(mv)
                if vkey(mv) > vkey(floors.get((mg, ma), "0")):
                    floors[(mg, ma)] = mv
                if (mg, ma) in chosen:
                    ask(mg, ma, mv)
        for dg, da, dv in e["deps"]:
            ask(dg, da, dv)
    for (g, a), v in chosen.items():
        if pom(g, a, v) is None:
            raise SystemExit(f"no POM for {g}:{a}:{v}")
    return chosen


def artifact_file(g, a, v):
    """Jar file on the class path for g:a:v, or None for a POM-only (multiplatform root) artifact."""
    packaging = effective(g, a, v)["packaging"]
    if packaging == "pom":
        return None
    if packaging == "aar" or fetch(g, a, v, "jar", optional=True) is None:
        aar = fetch(g, a, v, "aar", optional=True)
        if aar is None:
            return None
        return unpack_aar(g, a, v, aar)
    return path_of(g, a, v, "jar")


def unpack_aar(g, a, v, aar):
    jar = path_of(g, a, v, "jar")
    out = jar[:-4] + "-aar"
    if os.path.exists(jar) and os.path.isdir(out):
        return jar
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        seen = set()
        with zipfile.ZipFile(jar + ".part", "w", zipfile.ZIP_DEFLATED) as dst:
            inner = ["classes.jar"] + [n for n in names if n.startswith("libs/") and n.endswith(".jar")]
            for n in inner:
                if n not in names:
                    continue
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as src:
                    for item in src.infolist():
                        if item.filename not in seen and not item.is_dir():
                            seen.add(item.filename)
                            dst.writestr(item.filename, src.read(item.filename))
        for n in names:
            if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml"):
                z.extract(n, out)
    os.replace(jar + ".part", jar)
    return jar


def closure(roots):
    """Chosen artifacts with a class-path file; multiplatform roots replaced by their variant."""
    roots = list(roots)
    while True:
        chosen = resolve(roots)
        extra = []
        for (g, a), v in chosen.items():
            if artifact_file(g, a, v) is None:
                for suffix in ("-android", "-jvm"):
                    if (g, a + suffix) not in chosen and pom(g, a + suffix, v) is not None:
                        extra.append((g, a + suffix, v))
                        break
        if not extra:
            break
        roots += extra
    files = {}
    for (g, a), v in sorted(chosen.items()):
        f = artifact_file(g, a, v)
        if f:
            files[(g, a)] = (v, f)
    return files


def read_libs():
    main, test, section = [], [], None
    with open(os.path.join(ROOT, "tools", "android-libs.txt")) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line in ("[main]", "[test]"):
                section = main if line == "[main]" else test
            elif line:
                section.append(tuple(line.split(":")))
    return main, test


def write_flat(name, version, files):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
        f"</dependency>\n" for (g, a), (v, _) in sorted(files.items()))
    body = (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f"<groupId>{FLAT_GROUP}</groupId><artifactId>{name}</artifactId><version>{version}</version>"
            f"<packaging>pom</packaging><dependencies>\n{deps}</dependencies></project>\n")
    dest = path_of(FLAT_GROUP, name, version, "pom")
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "w") as f:
        f.write(body)


# ---- resources -------------------------------------------------------------------------------

def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+)", out))


def fixed_res(src, dest, known_attrs):
    """Copy of an AAR's res/ that Debian's aapt (API 29) accepts."""
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)(?:$|-)", folder)
        if m and int(m.group(1)) > FRAMEWORK_API:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for fn in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, fn), os.path.join(dest, folder, fn)
            if not fn.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as f:
                x = f.read()
            x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', x)

            def known(m):
                return m.group(0) if m.group(1) in known_attrs else ""
            x = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', known, x)
            x = re.sub(r'<item name="android:(\w+)"[^>]*/>', known, x)
            x = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known_attrs
                       or m.group(1) in ("name",) else "", x)
            x = re.sub(r'<attr name="android:(\w+)"\s*/>', known, x)
            with open(d, "w", encoding="utf-8") as f:
                f.write(x)


def link_resources(files):
    target = os.path.join(ROOT, "target", "android")
    shutil.rmtree(target, ignore_errors=True)
    gen, sym = os.path.join(target, "r-gen"), os.path.join(target, "symbols")
    os.makedirs(gen)
    os.makedirs(sym)
    known = framework_attrs()
    libs = []
    for (g, a), (v, jar) in sorted(files.items()):
        d = jar[:-4] + "-aar"
        if not os.path.isdir(d):
            continue
        manifest = os.path.join(d, "AndroidManifest.xml")
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        res = os.path.join(target, "res", g + "." + a)
        if os.path.isdir(os.path.join(d, "res")):
            fixed_res(os.path.join(d, "res"), res, known)
        libs.append((package, res if os.path.isdir(res) else None, os.path.join(d, "R.txt")))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-J", os.path.join(target, "app-r"), "--output-text-symbols", sym,
            "-F", os.path.join(target, "resources.ap_")]
    os.makedirs(os.path.join(target, "app-r"))
    if subprocess.run(cmd).returncode != 0:
        raise SystemExit("aapt failed")
    ids = {}
    for line in open(os.path.join(sym, "R.txt"), encoding="utf-8"):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        ids[(typ, name)] = (kind, value)
    by_package = {}
    for package, _, rtxt in sorted(set(libs)):
        if package == "com.smart.harvestingapp" or not os.path.exists(rtxt):
            continue
        classes = by_package.setdefault(package, {})
        for line in open(rtxt, encoding="utf-8"):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in ids:
                classes.setdefault(parts[1], {})[parts[2]] = ids[(parts[1], parts[2])]
    for package, classes in by_package.items():
        src = ["package %s;\npublic final class R {\n" % package]
        for typ, fields in sorted(classes.items()):
            src.append("  public static final class %s {\n" % typ)
            for name, (kind, value) in sorted(fields.items()):
                if kind == "int[]":
                    src.append("    public static int[] %s = %s;\n" % (name, value))
                else:
                    src.append("    public static int %s = %s;\n" % (name, value))
            src.append("  }\n")
        src.append("}\n")
        out = os.path.join(gen, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "w", encoding="utf-8") as f:
            f.write("".join(src))


def main():
    main_libs, test_libs = read_libs()
    digest = hashlib.sha1(open(os.path.join(ROOT, "tools", "android-libs.txt"), "rb").read()).hexdigest()[:12]
    version = "1-" + digest
    main_files = closure(main_libs)
    test_files = closure(main_libs + test_libs)
    write_flat("main", version, main_files)
    write_flat("test", version, {k: x for k, x in test_files.items() if main_files.get(k) != x})
    os.makedirs(os.path.join(ROOT, ".mvn"), exist_ok=True)
    with open(os.path.join(ROOT, ".mvn", "maven.config"), "w") as f:
        f.write(f"-Dandroid.deps.version={version}\n")
    link_resources(test_files)
    print(f"android deps {version}: {len(main_files)} main, {len(test_files) - len(main_files)} test artifacts")


if __name__ == "__main__":
    sys.exit(main())
