@echo off
rem Starts Dynamo with the profiler's agent library and optit.jar in its VM: then open
rem http://localhost/OptimizeIt.dyn, start the audit system there, and attach to it from the
rem profiler's Program menu. The Dynamo setup wizard copies this script into Dynamo's bin
rem directory (run it from there) and fills in the two directories.
set JAVAHOME=
set OPTITDIR=
set PATH=%OPTITDIR%\lib;%PATH%
set CLASSPATH=%OPTITDIR%\lib\optit.jar;%CLASSPATH%
set JAVA_HOME=%JAVAHOME%
set JAVA_ARGS=-Xrunoii -DOPTITDIR="%OPTITDIR%" %JAVA_ARGS%
call startDynamo.bat %*
