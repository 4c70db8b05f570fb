// Run by gmavenplus-plugin (phase generate-sources) with `project` and `log` bound.
// 1. every resolved <type>aar</type> artifact: unpack classes.jar/res/R.txt/AndroidManifest.xml
//    into target/aar/<g>_<a>_<v>/ and swap the artifact's file for its classes.jar, so the
//    kotlin compiler and surefire put it on their class paths like any jar;
// 2. aapt (v1, Debian) links src/main/res + every library's res into target/resources.ap_,
//    writes the app's R.java and R.txt;
// 3. an R.java per library package (its own R.txt symbols, final ids from the app's R.txt);
// 4. com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def fwRes = project.properties['android.framework.res']
def appPkg = project.properties['android.package']
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def aarRoot = new File(target, 'aar')
def genDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')

def run = { List cmd ->
    log.debug(cmd.join(' '))
    def p = cmd.collect { it.toString() }.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    p.waitForProcessOutput(out, err)
    if (p.exitValue() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n$out$err")
    out.toString()
}

// android: attributes the API-29 framework-res.apk knows; library res using newer ones
// (androidx.core's android:lStar, API 31) are filtered out, otherwise aapt 10 rejects them.
def fwAttrs = (run(['aapt', 'dump', 'resources', fwRes]) =~ /android:attr\/(\w+):/).collect { it[1] } as Set
def fixXml = { String s ->
    s = s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')   // aapt2-only syntax
    s = s.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> n in fwAttrs ? all : '' }
    s = s.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> n in fwAttrs ? all : '' }
    s.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> n in fwAttrs ? all : '' }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def libs = []   // [package, dir]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { e ->
                !e.directory && (e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || e.name.startsWith('res/'))
            }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                if (e.name.startsWith('res/') && e.name.endsWith('.xml')) f.text = fixXml(zip.getInputStream(e).getText('UTF-8'))
                else f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        if (!classes.exists()) { dir.mkdirs(); new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close() }
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    libs << [pkg, dir]
}

// aapt: first -S wins, so the app's res come first; --auto-add-overlay merges the rest.
genDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest, '-I', fwRes, '-J', genDir, '-F', apk, '--output-text-symbols', target,
           '-S', appRes]
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets]
// R classes for other packages of this app's own code (com.tortafen.downloadmanager.R)
if (project.properties['android.extra.packages']) cmd += ['--extra-packages', project.properties['android.extra.packages']]
libs.each { pkg, dir -> if (new File(dir, 'res').isDirectory()) cmd += ['-S', new File(dir, 'res')] }
run(cmd)

// R classes of the libraries: only their own symbols, values as linked into resources.ap_
def finals = [:]
new File(target, 'R.txt').eachLine { l -> def p = l.split(' ', 4); finals[p[1] + ' ' + p[2]] = p[3] }
libs.findAll { pkg, dir -> pkg != appPkg && new File(dir, 'R.txt').length() > 0 }
    .groupBy { it[0] }.each { pkg, entries ->
        def types = new TreeMap<String, Set<String>>()
        entries.each { e ->
            new File(e[1], 'R.txt').eachLine { l ->
                def (jt, t, n, v) = l.split(' ', 4)
                types.computeIfAbsent(t) { new TreeSet() } << "    public static ${jt} ${n} = ${finals[t + ' ' + n] ?: v};".toString()
            }
        }
        def f = new File(genDir, pkg.replace('.', '/') + '/R.java')
        f.parentFile.mkdirs()
        f.text = "package ${pkg};\n\npublic final class R {\n" + types.collect { t, fields ->
            "  public static final class ${t} {\n${fields.join('\n')}\n  }\n" }.join('') + "}\n"
    }
project.addCompileSourceRoot(genDir.path)

// Sources: src/main/java and stubs/src, less the files listed in build-support/excluded-sources.txt
// (files that do not compile yet), copied into target/main-src for the compilers.
def excluded = new File(base, 'build-support/excluded-sources.txt')
def skip = excluded.exists() ? excluded.readLines()*.trim().findAll { it && !it.startsWith('#') } as Set : [] as Set
def mainSrc = new File(target, 'main-src')
mainSrc.deleteDir()
['src/main/java', 'stubs/src'].each { root ->
    def dir = new File(base, root)
    if (!dir.isDirectory()) return
    project.compileSourceRoots.remove(dir.path)
    dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = dir.toPath().relativize(f.toPath()).toString()
        if ("$root/$rel" in skip) return
        def out = new File(mainSrc, rel)
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}
project.addCompileSourceRoot(mainSrc.path)

// Robolectric (binary resources mode) reads this from the test class path
def cfgDir = new File(target, 'generated-test-resources/robolectric')
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
project.addTestResource(new Resource(directory: cfgDir.path))
log.info("android: ${libs.size()} AARs on the class path, ${libs.count { new File(it[1], 'res').isDirectory() }} res dirs linked into ${apk.name}")
