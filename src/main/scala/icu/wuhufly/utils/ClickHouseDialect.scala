/*
 * Adapts Spark's JDBC writer to ClickHouse URLs: once registered, Spark picks this dialect for any
 * URL it accepts. It maps four Spark types to ClickHouse type names when building the create-table
 * statement and strips NOT NULL from that statement. It also opens every connection with
 * compression off.
 */
package icu.wuhufly.utils

import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JdbcOptionsInWrite}
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcType}
import org.apache.spark.sql.types._

import java.sql.{Connection, Statement, Types}

/**
 * Spark写入ClickHouse的JDBC方言：建表使用ClickHouse接受的类型，连接不压缩
 */
object ClickHouseDialect extends JdbcDialect {
  override def canHandle(url: String): Boolean = url.startsWith("jdbc:clickhouse:")

  /**
   * Returning None, e.g. for IntegerType, leaves that type to Spark's common JDBC mapping.
   */
  override def getJDBCType(dt: DataType): Option[JdbcType] = dt match {
    case DoubleType => Some(JdbcType("Float64", Types.DOUBLE))
    case FloatType => Some(JdbcType("Float32", Types.FLOAT))
    case BooleanType => Some(JdbcType("UInt8", Types.BOOLEAN))
    case StringType => Some(JdbcType("String", Types.VARCHAR))
    case _ => None
  }

  // ClickHouse不接受列定义中的NOT NULL
  override def createTable(statement: Statement, tableName: String, strSchema: String,
                           options: JdbcOptionsInWrite): Unit =
    super.createTable(statement, tableName, strSchema.replace("NOT NULL", ""), options)

  // 服务端对压缩的请求返回空内容
  override def createConnectionFactory(options: JDBCOptions): Int => Connection =
    // Map + replaces any compress value the caller already passed.
    super.createConnectionFactory(new JDBCOptions(options.parameters + ("compress" -> "false")))
}
