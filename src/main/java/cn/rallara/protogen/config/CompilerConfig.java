/*
 * Compiler settings read by ProtobufCompilerUtil; a null path falls back to resolving the
 * configured or default version.
 */
package cn.rallara.protogen.config;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CompilerConfig {
    private String protocPath;
    private String grpcJavaPluginPath;
    private String protocVersion;
    private String grpcVersion;
    private boolean generateGrpc;
    private boolean clearOutputDirectory;
}
