#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java, less the files that pom.xml's <build.excludes> lists, into
   target/generated-sources/app: that tree is what kotlinc and javac compile.
2. Unpacks each AAR that dependency:copy-dependencies put in target/aar-files (classes.jar and
   libs/*.jar into target/classes or target/test-classes; manifest, res and R.txt aside).
3. Merges the manifests, pins the ids of src/main/java/com/adobe/ultimatesuccess/R.java through
   a generated values/public.xml, and packages every resource with Debian's aapt.
4. Checks every id of R.java against aapt's R.txt, and writes the libraries' R classes and the
   SDK's com.adobe.creativesdk.foundation.auth.R with aapt's final ids.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
APP_PKG = "com.adobe.ultimatesuccess"
SDK_R_PKG = "com.adobe.creativesdk.foundation.auth"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
LSTAR_ID = 0x01010647


def excludes():
    pom = open(os.path.join(ROOT, "pom.xml"), encoding="utf-8").read()
    block = re.search(r"<build.excludes>(.*?)</build.excludes>", pom, re.S).group(1)
    out = set()
    for line in block.splitlines():
        line = line.split("#", 1)[0].strip()
        if line:
            out.add(line)
    return out


def copy_sources():
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(T, "generated-sources", "app")
    skip = excludes()
    shutil.rmtree(dst, ignore_errors=True)
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel in skip or rel.replace(os.sep, "/") in skip:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(dst, rel))


def unpack_aars():
    """Returns [(name, folder)] of every unpacked AAR."""
    base = os.path.join(T, "aar-files")
    libs = []
    for scope, classes in (("provided", "classes"), ("test", "test-classes")):
        folder = os.path.join(base, scope)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            if not aar.endswith(".aar"):
                continue
            name = aar[:-4]
            out = os.path.join(T, "android", "aars", name)
            stamp = os.path.join(out, ".done")
            libs.append((name, out))
            if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(os.path.join(folder, aar)) \
                    and os.path.isdir(os.path.join(T, classes, "androidx")):
                continue
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        jar = os.path.join(out, os.path.basename(n))
                        with open(jar, "wb") as f:
                            f.write(z.read(n))
                        with zipfile.ZipFile(jar) as cj:
                            for m in cj.namelist():
                                if m.endswith("/") or m.startswith("META-INF/") and not m.endswith(".kotlin_module"):
                                    continue
                                target = os.path.join(T, classes, m)
                                os.makedirs(os.path.dirname(target), exist_ok=True)
                                with open(target, "wb") as f:
                                    f.write(cj.read(m))
                    elif n in ("AndroidManifest.xml", "R.txt") or n.startswith("res/"):
                        if n.endswith("/"):
                            continue
                        target = os.path.join(out, n)
                        os.makedirs(os.path.dirname(target), exist_ok=True)
                        with open(target, "wb") as f:
                            f.write(z.read(n))
            fix_library_res(os.path.join(out, "res"))
            open(stamp, "w").close()
    return libs


def fix_library_res(res):
    """aapt v10 reads neither the short <id name=""/> form nor attributes newer than API 29."""
    if not os.path.isdir(res):
        return
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(d, f)
            s = open(p, encoding="utf-8").read()
            t = re.sub(r"<id name=", '<item type="id" name=', s)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", t)
            t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
            t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def attrs_without_tools(el):
    return re.sub(r'\s+tools:[\w]+="[^"]*"', "", el)


def merge_manifests(libs):
    """The app's manifest plus the application children and permissions of every library's."""
    app = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    seen = set(re.findall(r'<(?:activity|service|provider|receiver|uses-permission|permission)\b[^>]*android:name="([^"]+)"', app))
    app_children, top = [], []
    for _, folder in libs:
        p = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.exists(p):
            continue
        m = open(p, encoding="utf-8").read()
        m = re.sub(r"<!--.*?-->", "", m, flags=re.S)
        for tag in re.finditer(r"<(uses-permission|permission)\b[^>]*?/>", m, re.S):
            name = re.search(r'android:name="([^"]+)"', tag.group(0)).group(1)
            if name not in seen:
                seen.add(name)
                top.append(attrs_without_tools(tag.group(0)))
        body = re.search(r"<application\b[^>]*?(?:/>|>(.*?)</application>)", m, re.S)
        if not body or not body.group(1):
            continue
        for el in re.finditer(r"<(activity|service|provider|receiver)\b(?:[^>]*?/>|.*?</\1>)", body.group(1), re.S):
            name = re.search(r'android:name="([^"]+)"', el.group(0))
            if name and name.group(1) not in seen:
                seen.add(name.group(1))
                app_children.append(attrs_without_tools(el.group(0)))
            elif name and "<meta-data" in el.group(0):
                # One component in several libraries (the start-up provider): its meta-data merge.
                i = next((i for i, c in enumerate(app_children) if 'android:name="%s"' % name.group(1) in c), None)
                if i is None:
                    continue
                extra = [md for md in re.findall(r"<meta-data\b[^>]*?/>", el.group(0), re.S) if md not in app_children[i]]
                app_children[i] = app_children[i].replace("</%s>" % el.group(1), "\n".join(extra + ["</%s>" % el.group(1)]), 1)
    merged = app.replace("</application>", "\n".join(app_children) + "\n    </application>", 1)
    merged = re.sub(r"(<manifest\b[^>]*>)", lambda g: g.group(1) + "\n" + "\n".join(top), merged, count=1)
    merged = merged.replace("${applicationId}", APP_PKG)
    merged = attrs_without_tools(merged)
    merged = re.sub(r'\s+xmlns:tools="[^"]*"', "", merged)
    # API 31's attribute, unknown to aapt's API 29 framework.
    merged = re.sub(r'\s+android:dataExtractionRules="[^"]*"', "", merged)
    out = os.path.join(T, "android", "AndroidManifest.xml")
    open(out, "w", encoding="utf-8").write(merged)
    return out


def read_app_r():
    """{(type, name): id} of the app's R.java."""
    s = open(os.path.join(ROOT, "src", "main", "java", *APP_PKG.split("."), "R.java"), encoding="utf-8").read()
    ids = {}
    for cls in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", s, re.S):
        for f in re.finditer(r"public static int (\w+) = (0x[0-9a-fA-F]+);", cls.group(2)):
            ids[(cls.group(1), f.group(1))] = int(f.group(2), 16)
    return ids


def public_xml(ids):
    d = os.path.join(T, "android", "public")
    os.makedirs(os.path.join(d, "values"), exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (t, n), v in sorted(ids.items(), key=lambda kv: kv[1]):
        name = n.replace("_", ".") if t == "style" else n
        lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (t, name, v))
    lines.append("</resources>")
    open(os.path.join(d, "values", "public.xml"), "w").write("\n".join(lines) + "\n")
    return d


def run_aapt(manifest, pub, libs):
    gen = os.path.join(T, "android", "aapt-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-F", os.path.join(T, "android", "resources.ap_"), "-J", gen,
           "--output-text-symbols", os.path.join(T, "android"), "-S", pub,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for _, folder in libs:
        if os.path.isdir(os.path.join(folder, "res")):
            cmd += ["-S", os.path.join(folder, "res")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")


def read_rtxt(path):
    """[(kind, type, name, value)] of an R.txt."""
    out = []
    for line in open(path, encoding="utf-8"):
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            out.append(m.groups())
    return out


def with_lstar(final):
    """Puts android:lStar back into ColorStateListItem, sorted, with its indices renumbered."""
    arr = final.get(("styleable", "ColorStateListItem"))
    if arr is None:
        return
    names = [n for (t, n) in final if t == "styleable" and n.startswith("ColorStateListItem_")]
    vals = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", arr)]
    if len(vals) != len(names) or any(n.endswith("_android_lStar") for n in names):
        return
    byindex = {int(final[("styleable", n)]): n for n in names}
    attrs = [(vals[i], byindex[i]) for i in range(len(vals))] + [(LSTAR_ID, "ColorStateListItem_android_lStar")]
    attrs.sort()
    final[("styleable", "ColorStateListItem")] = "{ " + ", ".join("0x%08x" % v for v, _ in attrs) + " }"
    for i, (_, n) in enumerate(attrs):
        final[("styleable", n)] = str(i)


def write_r(pkg, symbols, final, folder):
    lines = ["package %s;" % pkg, "", "public final class R {"]
    by_type = {}
    for kind, t, n, _ in symbols:
        by_type.setdefault(t, {})[n] = kind
    for t in sorted(by_type):
        lines.append("    public static final class %s {" % t)
        for n in sorted(by_type[t]):
            v = final.get((t, n))
            if v is None:
                continue
            kind = by_type[t][n]
            if kind == "int[]":
                lines.append("        public static int[] %s = %s;" % (n, v))
            else:
                lines.append("        public static int %s = %s;" % (n, v))
        lines.append("    }")
    lines.append("}")
    d = os.path.join(folder, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def package_of(manifest):
    m = re.search(r'<manifest\b[^>]*\bpackage="([^"]+)"', open(manifest, encoding="utf-8").read(), re.S)
    return m.group(1) if m else None


def r_classes(app_ids, libs):
    rtxt = read_rtxt(os.path.join(T, "android", "R.txt"))
    final = {(t, n): v for _, t, n, v in rtxt}
    bad = []
    for (t, n), v in app_ids.items():
        got = final.get((t, n))
        if got is None or int(got, 16) != v:
            bad.append("%s.%s = 0x%08x, aapt gave %s" % (t, n, v, got))
    if bad:
        sys.exit("R.java ids that aapt did not keep:\n  " + "\n  ".join(bad))
    lib_symbols = []
    folder = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(folder, ignore_errors=True)
    with_lstar(final)
    done = {APP_PKG}
    for _, lib in libs:
        r, man = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.exists(r) and os.path.exists(man)):
            continue
        syms = read_rtxt(r)
        pkg = package_of(man)
        if pkg == "androidx.core" or any(t == "styleable" and n == "ColorStateListItem" for _, t, n, _ in syms):
            syms = syms + [("int", "styleable", "ColorStateListItem_android_lStar", "0")]
        lib_symbols += syms
        if syms and pkg and pkg not in done:
            done.add(pkg)
            write_r(pkg, syms, final, folder)
    # The SDK's own resources are those of src/main/res that the app's R.java doesn't name.
    lib_names = {(t, n) for _, t, n, _ in lib_symbols}
    sdk = [s for s in rtxt if (s[1], s[2]) not in lib_names]
    write_r(SDK_R_PKG, sdk, final, folder)


def test_config(manifest):
    d = os.path.join(T, "generated-test-resources", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
        % (manifest, os.path.join(T, "android", "resources.ap_"), APP_PKG))


def main():
    os.makedirs(os.path.join(T, "android"), exist_ok=True)
    copy_sources()
    libs = unpack_aars()
    manifest = merge_manifests(libs)
    ids = read_app_r()
    run_aapt(manifest, public_xml(ids), libs)
    r_classes(ids, libs)
    test_config(manifest)


if __name__ == "__main__":
    main()
