/*
 * Compiles the .proto files under example/proto into Java sources under example/generated, with
 * gRPC stubs, then prints where they were written. The BaseConfig is built first and kept in a
 * variable so that the same instance is handed to ProtobufCompilerUtil.compileProto and later
 * asked for the output path.
 */
import cn.rallara.protogen.config.BaseConfig;
import cn.rallara.protogen.config.CompilerConfig;
import cn.rallara.protogen.config.ProtoGenConfiguration;
import cn.rallara.protogen.protobuf.compiler.ProtobufCompilerUtil;

/**
 * 示例：在项目根目录下运行，把example/proto下的.proto文件编译到example/generated。
 */
public class ProtoGenExample {
    public static void main(String[] args) {
        // root为空时以当前工作目录为根目录
        BaseConfig baseConfig = BaseConfig.builder()
                .submodule("example")
                .protoDirectory("proto")
                .outputJavaDirectory("generated")
                .build();

        ProtobufCompilerUtil.compileProto(ProtoGenConfiguration.builder()
                .baseConfig(baseConfig)
                .compilerConfig(CompilerConfig.builder()
                        .generateGrpc(true)
                        .clearOutputDirectory(true)
                        .build())
                .build());
        // The path comes from the same baseConfig given to the compiler, so the printed directory
        // is the one it wrote into.
        System.out.println("Generated sources: " + baseConfig.getOutputDirectoryFile().getAbsolutePath());
    }
}
