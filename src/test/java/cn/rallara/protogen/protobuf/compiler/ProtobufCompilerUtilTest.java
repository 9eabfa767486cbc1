/*
 * Runs ProtobufCompilerUtil.compileProto end to end against a fresh temporary root for each test.
 * Sources are written under module/proto and the generated Java is checked under module/generated.
 * Each test builds its settings through configuration(), changing only the CompilerConfig. Success
 * is checked by whether files exist, and failure by the cause message through assertCause.
 */
package cn.rallara.protogen.protobuf.compiler;

import cn.rallara.protogen.config.BaseConfig;
import cn.rallara.protogen.config.CompilerConfig;
import cn.rallara.protogen.config.ProtoGenConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ProtobufCompilerUtilTest {
    @TempDir
    Path root;

    /**
     * The import of google/protobuf/timestamp.proto means compiling this file needs the standard
     * protos on the import path. java_multiple_files makes Order its own file under demo/model.
     */
    private static final String MESSAGE_PROTO = "syntax = \"proto3\";\n"
            + "option java_package = \"demo.model\";\n"
            + "option java_multiple_files = true;\n"
            + "import \"google/protobuf/timestamp.proto\";\n"
            + "message Order { string id = 1; google.protobuf.Timestamp created = 2; }\n";

    /**
     * Only this proto declares a service, so GreeterGrpc.java is expected only when generateGrpc
     * is on.
     */
    private static final String SERVICE_PROTO = "syntax = \"proto3\";\n"
            + "option java_package = \"demo.api\";\n"
            + "option java_multiple_files = true;\n"
            + "message Ping { string text = 1; }\n"
            + "service Greeter { rpc Echo (Ping) returns (Ping); }\n";

    /**
     * 在临时目录的module/proto下写入一个文件。
     */
    private void writeProto(String relativePath, String content) throws IOException {
        // relativePath may include folders, which are created before the file is written.
        Path file = root.resolve("module/proto").resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private ProtoGenConfiguration configuration(CompilerConfig compilerConfig) {
        return ProtoGenConfiguration.builder()
                .baseConfig(BaseConfig.builder()
                        .root(root.toString())
                        .submodule("module")
                        .protoDirectory("proto")
                        .outputJavaDirectory("generated")
                        .build())
                .compilerConfig(compilerConfig)
                .build();
    }

    /**
     * Creates the output folder if it is missing and returns it. This lets a test plant files
     * before compiling, as clearsOutputDirectoryFirst does.
     */
    private Path output() throws IOException {
        return Files.createDirectories(root.resolve("module/generated"));
    }

    /**
     * The whole tree is walked because a generated file may land in any package folder. The walk
     * throws if the output folder does not exist yet.
     */
    private boolean generated(String fileName) throws IOException {
        try (Stream<Path> files = Files.walk(root.resolve("module/generated"))) {
            return files.anyMatch(p -> p.getFileName().toString().equals(fileName));
        }
    }

    @Test
    void compilesMessagesInNestedFolders() throws IOException {
        // 输出目录尚不存在；本地仓库不在代码查找的~/.m2/repository（模拟Maven设置中另配的localRepository）
        writeProto("shop/order/order.proto", MESSAGE_PROTO);
        // With no java_package or java_multiple_files, the output goes under package shop. The
        // outer class becomes UserOuterClass because a message named User shares the file's name.
        writeProto("shop/user.proto", "syntax = \"proto3\";\npackage shop;\nmessage User { string name = 1; }\n");

        String userHome = System.getProperty("user.home");
        // Pointing user.home at an empty folder makes the ~/.m2/repository lookup miss, so protoc
        // must be fetched through mvn. The finally block restores the property because it is
        // JVM-wide and later tests would otherwise see the change.
        System.setProperty("user.home", root.resolve("home").toString());
        try {
            ProtobufCompilerUtil.compileProto(configuration(CompilerConfig.builder().build()));
        } finally {
            System.setProperty("user.home", userHome);
        }

        assertTrue(Files.exists(output().resolve("demo/model/Order.java")));
        assertTrue(Files.exists(output().resolve("shop/UserOuterClass.java")));
        assertFalse(generated("GreeterGrpc.java"));
    }

    @Test
    void generatesGrpcStubs() throws IOException {
        output();
        writeProto("greeter.proto", SERVICE_PROTO);

        ProtobufCompilerUtil.compileProto(configuration(CompilerConfig.builder().generateGrpc(true).build()));

        assertTrue(Files.exists(output().resolve("demo/api/GreeterGrpc.java")));
        assertTrue(Files.exists(output().resolve("demo/api/Ping.java")));
    }

    @Test
    void clearsOutputDirectoryFirst() throws IOException {
        Path stale = output().resolve("old/Stale.java");
        Files.createDirectories(stale.getParent());
        Files.write(stale, "stale".getBytes(StandardCharsets.UTF_8));
        writeProto("order.proto", MESSAGE_PROTO);

        ProtobufCompilerUtil.compileProto(configuration(CompilerConfig.builder().clearOutputDirectory(true).build()));

        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(output().resolve("demo/model/Order.java")));
    }

    @Test
    void reportsErrors() throws IOException {
        CompilerConfig defaults = CompilerConfig.builder().build();
        // The source folder is not empty, but nothing in it ends with .proto.
        writeProto("readme.txt", "no protos here");
        assertCause(configuration(defaults), "No .proto files found in source directory");

        // Files pile up in the same folder across these checks. The last case still contains
        // broken.proto but expects the fetch failure for the unknown version instead.
        writeProto("broken.proto", "syntax = \"proto3\";\nmessage Broken { string id = }\n");
        assertCause(configuration(defaults), "Protobuf compilation failed with exit code");

        assertCause(configuration(CompilerConfig.builder().protocVersion("0.0.404").build()),
                "Failed to fetch com.google.protobuf:protoc:0.0.404");
    }

    private void assertCause(ProtoGenConfiguration config, String message) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ProtobufCompilerUtil.compileProto(config));
        assertEquals("Failed to compile proto files", e.getMessage());
        // Passing the cause's message as the assertion message shows the actual text when it does
        // not match.
        assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
    }
}
