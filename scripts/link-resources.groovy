// Links the app's and the AARs' resources with Debian's aapt into target/resources.ap_, builds each
// library's R class from its R.txt with the final ids, and tells Robolectric where both are.
def base = project.basedir
def target = new File(project.build.directory)
def aars = project.artifacts.findAll { it.file.path.startsWith(new File(target, 'aars').path) }.collect { it.file.parentFile }
def symDir = new File(target, 'aapt-symbols'); symDir.mkdirs()
def genDir = new File(target, 'aapt-gen'); genDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', "$target/resources.ap_", '-J', genDir.path, '--output-text-symbols', symDir.path,
           '-S', "$base/src/main/res"]
aars.each { if (new File(it, 'res').list()) cmd += ['-S', new File(it, 'res').path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

def finalIds = [:]
new File(symDir, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    finalIds["${p[1]} ${p[2]}"] = p[3]
}
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
def done = ['com.example'] as Set
aars.each { dir ->
    def rTxt = new File(dir, 'R.txt')
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (!rTxt.exists() || rTxt.length() == 0 || !done.add(pkg)) return
    def types = [:].withDefault { [] }
    rTxt.eachLine { line ->
        def p = line.split(' ', 4)
        def value = finalIds["${p[1]} ${p[2]}"] ?: p[3]
        types[p[1]] << "        public static ${p[0]} ${p[2]} = ${p[0] == 'int[]' ? value.replace('{', 'new int[] {') : value};"
    }
    def out = new File(rDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "package $pkg;\n\npublic final class R {\n" + types.collect { type, fields ->
        "    public static final class $type {\n${fields.join('\n')}\n    }\n"
    }.join() + "}\n"
}

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\n" +
    "android_resource_apk=$target/resources.ap_\nandroid_custom_package=com.example\n"
