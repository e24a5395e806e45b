-- Tables of database CR that LRMProcessor reads or writes, with the columns it names.
-- Loading it again leaves existing tables and rows as they are.
CREATE DATABASE IF NOT EXISTS CR;
USE CR;
SET FOREIGN_KEY_CHECKS=0;

CREATE TABLE IF NOT EXISTS planificador (entidad varchar(30) NOT NULL) ENGINE=InnoDB;

-- As the CREATE scripts in LRMProcessor have them.
CREATE TABLE IF NOT EXISTS producto (
  codproducto varchar(12) NOT NULL default '',
  descripcioncorta varchar(20) NOT NULL default '',
  descripcionlarga varchar(100) default NULL,
  codunidadventa int(11) NOT NULL default '0',
  referenciaproveedor varchar(13) default NULL,
  marca varchar(30) default NULL,
  modelo varchar(30) default NULL,
  coddepartamento char(2) NOT NULL default '',
  codlineaseccion char(2) NOT NULL default '',
  costolista decimal(13,2) NOT NULL default '0.00',
  precioregular decimal(13,2) NOT NULL default '0.00',
  codimpuesto char(3) NOT NULL default '',
  cantidadventaempaque int(11) NOT NULL default '0',
  desctoventaempaque decimal(5,2) default NULL,
  indicadesctoempleado char(1) NOT NULL default 'N',
  indicadespachar char(1) default 'N',
  estadoproducto char(1) NOT NULL default 'A',
  actualizacion timestamp NOT NULL,
  PRIMARY KEY  (codproducto),
  KEY idx_actualizacion (actualizacion),
  KEY idx_proveedor (referenciaproveedor),
  KEY idx_unidadventa (codunidadventa),
  KEY idx_departamento (coddepartamento),
  KEY idx_lineaSeccion (codlineaseccion,coddepartamento),
  KEY idx_desclarga (descripcionlarga),
  KEY idx_desccorta (descripcioncorta),
  KEY idx_marca (marca),
  KEY idx_modelo (modelo),
  CONSTRAINT 0_7414 FOREIGN KEY (codunidadventa) REFERENCES unidaddeventa (codunidadventa),
  CONSTRAINT 0_7416 FOREIGN KEY (codlineaseccion, coddepartamento) REFERENCES lineaseccion (codseccion, coddepartamento)
) ENGINE=InnoDB COMMENT='Maestro de productos disponibles para la venta';

CREATE TABLE IF NOT EXISTS prodcodigoexterno (
  codproducto varchar(12) NOT NULL default '',
  codexterno varchar(13) NOT NULL default '',
  actualizacion timestamp NOT NULL,
  PRIMARY KEY  (codexterno),
  KEY idx_producto (codproducto)
) ENGINE=InnoDB COMMENT='Referencia entre códigos interno y externo de productos';

CREATE TABLE IF NOT EXISTS promocion (
  codpromocion int(11) NOT NULL default '0',
  tipopromocion char(1) NOT NULL default '',
  fechainicio date NOT NULL default '0000-00-00',
  horainicio time NOT NULL default '00:00:00',
  fechafinaliza date NOT NULL default '0000-00-00',
  horafinaliza time NOT NULL default '00:00:00',
  prioridad char(1) NOT NULL default '',
  PRIMARY KEY  (codpromocion),
  KEY idx_iniciopromocion (fechainicio,horainicio),
  KEY idx_finpromocion (fechafinaliza,horafinaliza),
  KEY idx_tipopromocion (tipopromocion)
) ENGINE=InnoDB COMMENT='Cabecera de promociones activas';

CREATE TABLE IF NOT EXISTS detallepromocion (
  codpromocion int(11) NOT NULL default '0',
  numdetalle int(11) NOT NULL default '0',
  numcupon int(11) default NULL,
  coddepartamento char(2) default NULL,
  codlineaseccion char(2) default NULL,
  codproducto varchar(12) default NULL,
  porcentajedescuento decimal(5,2) NOT NULL default '0.00',
  preciofinal decimal(13,2) NOT NULL default '0.00',
  estadoregistro char(1) NOT NULL default 'A',
  PRIMARY KEY  (codpromocion,numdetalle),
  KEY idx_cupon (numcupon),
  KEY idx_departamento (coddepartamento),
  KEY idx_lineaseccion (codlineaseccion),
  KEY idx_producto (codproducto),
  CONSTRAINT 0_7362 FOREIGN KEY (codproducto) REFERENCES producto (codproducto),
  CONSTRAINT 0_7363 FOREIGN KEY (codpromocion) REFERENCES promocion (codpromocion) ON DELETE CASCADE
) ENGINE=InnoDB COMMENT='Tabla con detalles de las promociones activas';

-- Only emptied by eliminartablas.
CREATE TABLE IF NOT EXISTS detalleserviciotemp (id int(11)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS devolucionespera (id int(11)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS listaregalosespera (id int(11)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS serviciotemp (id int(11)) ENGINE=InnoDB;

-- Amounts converted by convertirmontos.
CREATE TABLE IF NOT EXISTS caja (montorecaudado decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS detalleafiliado (monto decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS detallelistaregalos (precioregular decimal(13,2), preciofinal decimal(13,2), montoimpuesto decimal(13,5), montoabonos decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS detalleoperacionlistaregalos (monto decimal(13,2), montovuelto decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS detalleservicio (precioregular decimal(13,2), preciofinal decimal(13,2), montoimpuesto decimal(13,5)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS detalletransaccion (precioregular decimal(13,2), preciofinal decimal(13,2), montoimpuesto decimal(13,5), desctoempleado decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS listaregalos (montobase decimal(13,2), montoimpuesto decimal(13,2), montoabonos decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS operacionlistaregalos (montobase decimal(13,2), montoimpuesto decimal(13,3)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS pagodeabonos (monto decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS pagodetransaccion (monto decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS reciboemitido (montorecibo decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS saldocliente (saldo decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS servicio (montobase decimal(13,2), montoimpuesto decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS tienda (limiteentregacaja decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS transaccion (montobase decimal(13,2), montoimpuesto decimal(13,2), vueltocliente decimal(13,2)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS transaccionabono (monto decimal(13,2), vueltocliente decimal(13,2)) ENGINE=InnoDB;

-- Payment forms and their rates, written by ingresarmoneda.
CREATE TABLE IF NOT EXISTS formadepago (
  codformadepago char(2) NOT NULL,
  tipoformadepago int(11) NOT NULL,
  nombre varchar(30) NOT NULL,
  codbanco char(3) default NULL,
  indicarbanco char(1) NOT NULL default 'N',
  indicarnumdocumento char(1) NOT NULL default 'N',
  indicarnumcuenta char(1) NOT NULL default 'N',
  indicarnumconforma char(1) NOT NULL default 'N',
  indicarnumreferencia char(1) NOT NULL default 'N',
  indicarcedulatitular char(1) NOT NULL default 'N',
  validarsaldocliente char(1) NOT NULL default 'N',
  montominimo decimal(13,2) NOT NULL default '0.00',
  montomaximo decimal(13,2) NOT NULL default '0.00',
  montocomision decimal(13,2) NOT NULL default '0.00',
  permitevuelto char(1) NOT NULL default 'N',
  entregaparcial char(1) NOT NULL default 'N',
  requiereautorizacion char(1) NOT NULL default 'N',
  prioridad int(11) NOT NULL default '0',
  regvigente char(1) NOT NULL default 'S',
  PRIMARY KEY (codformadepago)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS cambiodeldia (tipoformadepago int(11) NOT NULL, cambiodeldia decimal(13,5) NOT NULL, PRIMARY KEY (tipoformadepago)) ENGINE=InnoDB;

SET FOREIGN_KEY_CHECKS=1;
