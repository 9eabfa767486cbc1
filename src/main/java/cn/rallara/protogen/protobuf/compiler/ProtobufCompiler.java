/*
 * Runs protoc as a child process to turn every .proto file under a source root into Java sources,
 * plus gRPC Java when a plugin path is given. compile builds the arguments in a fixed order:
 * executable, include paths, output flags, optional plugin flags, then the .proto files found by a
 * recursive walk. The merged stdout and stderr is echoed live and also kept, so a non-zero exit
 * can be reported with protoc's full output.
 */
package cn.rallara.protogen.protobuf.compiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProtobufCompiler {
    /**
     * All four values are fixed at construction; grpcPluginPath may be null, which turns gRPC
     * generation off.
     */
    private final String protoSourceRoot;
    private final String outputDirectory;
    private final String protocPath;
    private final String grpcPluginPath;

    public ProtobufCompiler(String protoSourceRoot, String outputDirectory, String protocPath, String grpcPluginPath) {
        this.protoSourceRoot = protoSourceRoot;
        this.outputDirectory = outputDirectory;
        this.protocPath = protocPath;
        this.grpcPluginPath = grpcPluginPath;
    }

    /**
     * 编译接口定义文件（IDL）的方法。
     * 该方法负责创建输出目录，并编译指定的protocol buffer文件。
     *
     * @throws Exception 如果编译过程中发生错误，则抛出异常。
     */
    public void compile() throws Exception {
        // 确保输出目录存在。
        new File(outputDirectory).mkdirs();

        // 初始化用于构建protoc命令的参数列表。
        List<String> command = new ArrayList<>();
        // protoc must be the first element, because ProcessBuilder runs the first list entry as
        // the program.
        command.add(protocPath);

        // 解析并添加Google Protobuf标准类型的路径到命令参数中。
        String googleProtosPath = resolveGoogleProtos();
        // The standard-types include path is listed ahead of the project root; a null from the
        // resolver aborts before anything runs.
        command.add("--proto_path=" + googleProtosPath);

        // 将protos源文件根目录的路径添加到命令参数中。
        command.add("--proto_path=" + new File(protoSourceRoot).getAbsolutePath());
        // The mkdirs call above makes sure this directory exists before protoc writes into it.
        command.add("--java_out=" + outputDirectory);

        // 如果设置了gRPC插件路径，则添加相关命令参数。
        if (grpcPluginPath != null) {
            // Registering the plugin under the name protoc-gen-grpc-java is what makes protoc
            // accept the matching --grpc-java_out flag.
            command.add("--plugin=protoc-gen-grpc-java=" + grpcPluginPath);
            command.add("--grpc-java_out=" + outputDirectory);
        }

        // 验证protos源文件目录是否存在，并获取所有.proto文件。
        File protoDir = new File(protoSourceRoot);
        // This check runs only after the flags are built. A missing or non-directory root, or one
        // with no .proto files at any depth, raises RuntimeException before protoc starts.
        if (protoDir.exists() && protoDir.isDirectory()) {
            List<File> protoFiles = findProtoFiles(protoDir);
            if (protoFiles.isEmpty()) {
                throw new RuntimeException("No .proto files found in " + protoSourceRoot);
            }

            // 打印找到的proto文件列表，便于调试。
            System.out.println("Proto files found:");
            for (File file : protoFiles) {
                System.out.println(" - " + file.getAbsolutePath());
            }

            // 将所有找到的proto文件的路径添加到命令参数中。
            for (File protoFile : protoFiles) {
                // Absolute paths still lie under the second --proto_path, so protoc can map each
                // file to its relative import name.
                command.add(protoFile.getAbsolutePath());
            }

            // 打印将要执行的命令，便于调试。
            System.out.println("Executing command: " + String.join(" ", command));

            // 构建并启动一个进程来执行编译命令。
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Merging the two streams lets a single loop drain all output, so protoc cannot block
            // on an unread stderr pipe.
            processBuilder.redirectErrorStream(true); // Redirect stderr to stdout
            Process process = processBuilder.start();

            // 捕获进程的输出，包括标准输出和错误输出。
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                // Reading to end-of-stream before waitFor empties the pipe while protoc runs; the
                // loop ends only when protoc closes its output.
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    System.out.println(line); // Print output in real-time
                }
            }

            // 等待进程完成，并检查退出代码。
            int exitCode = process.waitFor();
            // Any non-zero exit becomes a RuntimeException that carries every captured line.
            if (exitCode != 0) {
                throw new RuntimeException("Protobuf compilation failed with exit code: " +
                        exitCode + "\nOutput:\n" + output.toString());
            }
        } else {
            throw new RuntimeException("Proto source directory not found: " + protoSourceRoot);
        }
    }

    /**
     * 解析Google Protos的路径。
     *
     * @return 返回解析得到的Google Protos所在的路径。
     * @throws Exception 如果在解析过程中发生错误，则抛出异常。
     * @implNote 如果解析结果为null，则抛出RuntimeException。
     */
    private String resolveGoogleProtos() throws Exception {
        // 解析Google Protos的路径
        String googleProtosPath = MavenProtocResolver.resolveGoogleProtos();
        // 检查解析结果是否为null，若为null，则抛出异常
        if (googleProtosPath == null) {
            // Failing here keeps a null from turning into the literal argument --proto_path=null.
            throw new RuntimeException("Failed to resolve Google Protobuf standard types");
        }
        // 返回解析得到的路径
        return googleProtosPath;
    }

    /**
     * 查找目录下所有的.proto文件。
     * 此方法递归地遍历给定目录及其子目录，收集所有.proto文件。
     *
     * @param dir 目录对象，从该目录开始递归查找.proto文件。
     * @return List<File> 查找到的所有.proto文件的列表。
     * 如果某个目录中没有.proto文件，则不会添加到返回的列表中。
     */
    private List<File> findProtoFiles(File dir) {
        List<File> protoFiles = new ArrayList<>();
        // The walk is depth-first in listFiles order, which the File API leaves unspecified, so
        // file order on the command line can vary by platform.
        File[] files = dir.listFiles();
        if (files != null) {  // 无法列出目录内容时listFiles返回null
            for (File file : files) {
                if (file.isDirectory()) {
                    protoFiles.addAll(findProtoFiles(file));
                } else if (file.getName().endsWith(".proto")) {
                    protoFiles.add(file);
                }
            }
        }
        return protoFiles;
    }

}
