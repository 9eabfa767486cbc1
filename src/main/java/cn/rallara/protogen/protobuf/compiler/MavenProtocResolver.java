/*
 * Finds the protoc binary, the gRPC Java plugin and the standard google/protobuf imports that a
 * protoc run needs. resolveProtoc and resolveGrpcJavaPlugin both go through resolveExecutable. It
 * builds a path in the local Maven repository from the coordinates plus a platform classifier from
 * detectClassifier. If that file is absent, it runs mvn dependency:copy into the same folder, then
 * marks the file executable. resolveGoogleProtos instead extracts the google/protobuf .proto files
 * from the classpath jar that holds descriptor.proto into a fixed temporary folder. Every method
 * is static and shares nothing between calls except files on disk.
 */
package cn.rallara.protogen.protobuf.compiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MavenProtocResolver {

    /**
     * 解析指定版本的protoc可执行文件路径。
     *
     * @param version protoc版本，例如3.19.2。
     * @return 返回protoc可执行文件的绝对路径。
     * @throws Exception 如果通过Maven获取失败，则抛出异常。
     */
    public static String resolveProtoc(String version) throws Exception {
        return resolveExecutable("com.google.protobuf", "protoc", version);
    }

    /**
     * 解析指定版本的gRPC Java插件（protoc-gen-grpc-java）可执行文件路径。
     *
     * @param version gRPC版本，例如1.42.1。
     * @return 返回插件可执行文件的绝对路径。
     * @throws Exception 如果通过Maven获取失败，则抛出异常。
     */
    public static String resolveGrpcJavaPlugin(String version) throws Exception {
        return resolveExecutable("io.grpc", "protoc-gen-grpc-java", version);
    }

    /**
     * 解析Google Protobuf标准类型（google/protobuf/*.proto）所在的目录。
     * 该方法从类路径上的protobuf-java jar中复制这些.proto文件到临时目录。
     *
     * @return 返回该目录的绝对路径；如果类路径上没有这些文件，则返回null。
     * @throws Exception 如果读取或复制过程中发生错误，则抛出异常。
     */
    public static String resolveGoogleProtos() throws Exception {
        URL url = MavenProtocResolver.class.getClassLoader().getResource("google/protobuf/descriptor.proto");
        // The result is null when descriptor.proto is not on the classpath, or when it is not
        // inside a jar (for example an unpacked classes folder), so nothing is copied in those
        // cases.
        if (url == null || !"jar".equals(url.getProtocol())) {
            return null;
        }

        // The folder name is fixed, so every call writes into the same place, and REPLACE_EXISTING
        // below overwrites files left by an earlier run.
        File targetDir = new File(System.getProperty("java.io.tmpdir"), "protogen-google-protos");
        // The cast holds because the protocol was checked to be "jar" above.
        JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.getName().startsWith("google/protobuf/") && entry.getName().endsWith(".proto")) {
                File target = new File(targetDir, entry.getName());
                // Entries can sit in subfolders below google/protobuf/, so each file's own parent
                // is created before copying.
                target.getParentFile().mkdirs();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return targetDir.getAbsolutePath();
    }

    /**
     * 从本地Maven仓库获取可执行文件，不存在时调用mvn命令下载并复制到该位置。
     *
     * @return 返回可执行文件的绝对路径。
     * @throws Exception 如果mvn命令执行失败，则抛出异常，并携带Maven的输出。
     */
    private static String resolveExecutable(String groupId, String artifactId, String version) throws Exception {
        String classifier = detectClassifier();
        // For example, groupId com.google.protobuf, protoc, version 3.19.2 and classifier
        // linux-x86_64 give
        // ~/.m2/repository/com/google/protobuf/protoc/3.19.2/protoc-3.19.2-linux-x86_64.exe. The
        // .exe extension is used on every OS, matching the exe type in the artifact string below.
        File file = new File(System.getProperty("user.home") + "/.m2/repository/" + groupId.replace('.', '/')
                + "/" + artifactId + "/" + version, artifactId + "-" + version + "-" + classifier + ".exe");

        // 本地仓库中没有时，由Maven按其自身设置（包括另配的本地仓库）下载，再复制到上述位置
        if (!file.exists()) {
            String artifact = groupId + ":" + artifactId + ":" + version + ":exe:" + classifier;
            // On Windows the launcher is mvn.cmd, because ProcessBuilder does not add the .cmd
            // extension itself. -q keeps the output short and -B turns off interactive prompts.
            // The output directory is the parent of the expected file, so dependency:copy, with
            // its default file naming, places the copy where the exists check looks next time.
            List<String> command = Arrays.asList(classifier.startsWith("windows") ? "mvn.cmd" : "mvn",
                    "-q", "-B", "dependency:copy", "-Dartifact=" + artifact, "-DoutputDirectory=" + file.getParent());
            System.out.println("Executing command: " + String.join(" ", command));

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merging stderr into stdout leaves a single stream to drain. Reading it to the end
            // before waitFor keeps the child process from blocking on a full pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();
            // A non-zero exit stops resolution with Maven's captured output attached. The test
            // expects this "Failed to fetch" text as the cause when the version cannot be fetched.
            if (exitCode != 0) {
                throw new RuntimeException("Failed to fetch " + artifact + " with exit code: " +
                        exitCode + "\nOutput:\n" + output.toString());
            }
        }

        // 确保文件可执行
        file.setExecutable(true);
        return file.getAbsolutePath();
    }

    /**
     * 按照protoc构件的发布方式，根据os.name和os.arch得到分类器，例如linux-x86_64、osx-aarch_64。
     */
    private static String detectClassifier() {
        String osName = System.getProperty("os.name").toLowerCase();
        String os = osName.startsWith("windows") ? "windows" : (osName.startsWith("mac") ? "osx" : "linux");
        String arch = System.getProperty("os.arch");
        // For example, os.name "Mac OS X" with os.arch "aarch64" gives osx-aarch_64. Any other
        // arch, such as "amd64", maps to x86_64, and any OS name not starting with windows or mac
        // maps to linux.
        return os + "-" + ("aarch64".equals(arch) || "arm64".equals(arch) ? "aarch_64" : "x86_64");
    }
}
