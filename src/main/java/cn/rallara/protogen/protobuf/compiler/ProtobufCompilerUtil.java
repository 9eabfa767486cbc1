/*
 * Prepares and launches a ProtobufCompiler from a ProtoGenConfiguration. compileProto first
 * validates the directories. It then picks protoc and, when enabled, the gRPC plugin: an explicit
 * path is used if set, otherwise a configured or default version is resolved through
 * MavenProtocResolver. It can wipe and recreate the output directory before compiling, and it
 * wraps every failure, validation errors included, in a RuntimeException.
 */
package cn.rallara.protogen.protobuf.compiler;

import cn.rallara.protogen.config.CompilerConfig;
import cn.rallara.protogen.config.ProtoGenConfiguration;

import java.io.File;

public class ProtobufCompilerUtil {
    // 定义默认的protoc版本
    private static final String DEFAULT_PROTOC_VERSION = "3.19.2";
    // 定义默认的gRPC版本
    private static final String DEFAULT_GRPC_VERSION = "1.42.1";

    /**
     * 编译protocol buffer文件的方法。
     *
     * @param config ProtoGenConfiguration对象，包含配置信息，用于指导编译过程。
     */
    public static void compileProto(ProtoGenConfiguration config) {
        // Because the catch below wraps everything, callers see an IllegalArgumentException from
        // validation only as the cause of the RuntimeException.
        try {
            // 验证配置信息是否有效
            validateConfig(config);

            // compilerConfig must be non-null; a null ends as a NullPointerException that the
            // catch wraps.
            CompilerConfig compilerConfig = config.getCompilerConfig();

            // 解析protoc路径，如果未设置则使用默认版本
            String protocPath = compilerConfig.getProtocPath();
            if (protocPath == null) {
                // An explicit protocPath wins and the version is then ignored; with both path and
                // version null, version 3.19.2 is resolved.
                String protocVersion = compilerConfig.getProtocVersion() != null ?
                        compilerConfig.getProtocVersion() : DEFAULT_PROTOC_VERSION;
                protocPath = MavenProtocResolver.resolveProtoc(protocVersion);
            }

            // 解析gRPC插件路径，如果需要生成gRPC代码
            String grpcPluginPath = null;
            // When generateGrpc is false, grpcPluginPath stays null, and ProtobufCompiler reads
            // that as no gRPC output even if a plugin path is configured.
            if (compilerConfig.isGenerateGrpc()) {
                grpcPluginPath = compilerConfig.getGrpcJavaPluginPath();
                if (grpcPluginPath == null) {
                    String grpcVersion = compilerConfig.getGrpcVersion() != null ?
                            compilerConfig.getGrpcVersion() : DEFAULT_GRPC_VERSION;
                    grpcPluginPath = MavenProtocResolver.resolveGrpcJavaPlugin(grpcVersion);
                }
            }

            // 如果配置要求，清理输出目录
            if (compilerConfig.isClearOutputDirectory()) {
                // This runs after validateConfig, which may already have created the directory;
                // deleting and then recreating it leaves it empty before protoc writes.
                File outputDir = config.getBaseConfig().getOutputDirectoryFile();
                if (outputDir.exists()) {
                    deleteDirectory(outputDir);
                }
                outputDir.mkdirs();
            }

            // 创建并执行protobuf编译器
            ProtobufCompiler compiler = new ProtobufCompiler(
                    config.getBaseConfig().getProtoSourceRootFile().getAbsolutePath(),
                    config.getBaseConfig().getOutputDirectoryFile().getAbsolutePath(),
                    protocPath,
                    grpcPluginPath
            );
            // Any exception from compile, such as a non-zero protoc exit, is rewrapped below with
            // the message Failed to compile proto files.
            compiler.compile();
        } catch (Exception e) {
            throw new RuntimeException("Failed to compile proto files", e);
        }
    }

    /**
     * 验证配置信息是否有效的方法。
     * 该方法确保输出目录存在以及源目录包含至少一个.proto文件。
     *
     * @param config ProtoGenConfiguration对象，包含配置信息。
     */
    private static void validateConfig(ProtoGenConfiguration config) {
        // 获取输出目录的File对象
        File file = config.getBaseConfig().getOutputDirectoryFile();
        // 检查输出目录是否存在，不存在则创建，无法创建时抛出异常
        if (!file.exists() && !file.mkdirs()) {
            // Reached only when the directory is missing and mkdirs fails, e.g. with no write
            // permission on its parent.
            throw new IllegalArgumentException("outputDirectory is required");
        }

        // 获取protosources根目录的File对象
        File sourceDir = config.getBaseConfig().getProtoSourceRootFile();
        // 检查源目录是否存在，并且是否为目录，否则抛出异常
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            // These checks repeat ones in ProtobufCompiler.compile, but here they run before
            // protoc is resolved or the output directory is cleared.
            throw new IllegalArgumentException("Proto source directory does not exist: " + sourceDir.getAbsolutePath());
        }

        // 检查源目录中是否存在.proto文件，没有则抛出异常
        if (!hasProtoFiles(sourceDir)) {
            throw new IllegalArgumentException("No .proto files found in source directory: " + sourceDir.getAbsolutePath());
        }
    }

    /**
     * 检查指定目录下是否存在.proto文件。
     *
     * @param dir 指定的目录对象。
     * @return 如果存在至少一个.proto文件，则返回true；否则返回false。
     */
    private static boolean hasProtoFiles(File dir) {
        // 获取目录中的所有文件和子目录
        File[] files = dir.listFiles();
        // An unreadable directory counts as having no .proto files rather than raising an error.
        if (files != null) { // 无法列出目录内容时listFiles返回null
            for (File file : files) {
                if (file.isDirectory()) {
                    // 如果是子目录，递归检查子目录
                    if (hasProtoFiles(file)) {
                        // Returns on the first match, so unlike findProtoFiles it stops walking as
                        // soon as one file is found.
                        return true;
                    }
                } else if (file.getName().endsWith(".proto")) {
                    // 如果是.proto文件，立即返回true
                    return true;
                }
            }
        }
        // 如果遍历所有文件后未找到.proto文件，则返回false
        return false;
    }

    /**
     * 递归删除指定目录及其所有子目录和文件。
     *
     * @param directory 要删除的目录对象。
     */
    private static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) { // 无法列出目录内容时listFiles返回null
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file); // 递归删除子目录
                } else {
                    file.delete();         // 删除文件
                }
            }
        }
        // The directory itself can go only after the loop has emptied it, since File.delete does
        // not remove a non-empty directory.
        directory.delete(); // 删除目录自身
    }

}
