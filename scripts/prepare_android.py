#!/usr/bin/env python3
"""Puts the androidx AARs on the class path and packages the app's resources with aapt.

Maven copies the AARs to target/aars (main/ and all/); this script
- unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes),
- copies each AAR's res/ with the two edits aapt 1 needs,
- runs aapt: target/resources.ap_ and an R class for every library package in target/generated-sources/r.
The app's own R is src/main/java/com/welnonex/mobile/R.java (fixed ids, pinned by res/values/public.xml).
"""
import os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
framework = sys.argv[2]
target = os.path.join(base, "target")
main_dir, all_dir = os.path.join(target, "aars", "main"), os.path.join(target, "aars", "all")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(target, "tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.infolist():
                        if entry.is_dir() or entry.filename == "META-INF/MANIFEST.MF":
                            continue
                        jar.extract(entry, out)
                os.remove(tmp)


def copy_res(aar):
    """Copies the AAR's res/ for aapt; returns (res dir, package) or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        manifest = z.read("AndroidManifest.xml").decode() if "AndroidManifest.xml" in names else ""
        if not res and not rtxt.strip():
            return None
        out = os.path.join(res_root, os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        for n in res:
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
                data = text.encode("utf-8")
            path = os.path.join(out, n[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    package = re.search(r'package="([^"]+)"', manifest)
    return (out if res else None), (package.group(1) if package and rtxt.strip() else None)


main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
all_aars = sorted(os.listdir(all_dir)) if os.path.isdir(all_dir) else []
stamp = os.path.join(target, "aars", ".unpacked")
if not os.path.exists(stamp):
    for a in main_aars:
        unpack_classes(os.path.join(main_dir, a), os.path.join(target, "classes"))
    for a in all_aars:
        if a not in main_aars:
            unpack_classes(os.path.join(all_dir, a), os.path.join(target, "test-classes"))
    open(stamp, "w").close()

res_dirs, packages = [], []
for a in main_aars:
    got = copy_res(os.path.join(main_dir, a))
    if got:
        if got[0]:
            res_dirs.append(got[0])
        if got[1] and got[1] not in packages:
            packages.append(got[1])

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", framework, "-J", gen, "--extra-packages", ":".join(packages),
        "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen, "com/welnonex/mobile/R.java"))
